# Demo test for the autoit launcher (run with sh by the AutoIt3 stand-in): testcase 1 passes, the
# others fail; it writes log.txt, a screenshot into the attachment folder, then test_completed.txt.
index=${2#/testcaseIndex=}
echo "[Log] testcase $index started" > log.txt
if [ "$index" = 1 ]; then
  echo "[Success] 2 + 2 = 4" >> log.txt
else
  echo "[Failure] 2 + 2 = 5" >> log.txt
fi
mkdir -p ../attachments
echo "screenshot of testcase $index" > ../attachments/screen_$index.txt
touch test_completed.txt
