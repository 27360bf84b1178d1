# Demo test for the bat_with_params and generic_version_control launchers (the agent stand-in runs
# .bat files with sh): passes when its /quantity= parameter is positive, else fails with exit code 1.
for arg in "$@"; do
  case "$arg" in /quantity=*) quantity=${arg#/quantity=} ;; esac
done
echo "[Log] testcase $2 orders ${quantity:-nothing}" > log.txt
if [ "${quantity:-0}" -gt 0 ]; then
  echo "[Success] order of $quantity created" >> log.txt
  status=0
else
  echo "[Failure] no order without a quantity" >> log.txt
  status=1
fi
touch test_completed.txt
exit $status
