# Demo test file for the soatest launcher (run with sh by the soatestcli stand-in): writes the XML
# report ($1) of the scenarios named after it. "Transfer" passes, "Overdraft" fails and "Refund" is
# a test suite counted by total instead of fail.
report=$1
shift
{
  echo '<?xml version="1.0" encoding="UTF-8"?>'
  echo '<ResultsSession><Exec>'
  for name in "$@"; do
    echo "ran $name" >&2
    case "$name" in
      Transfer) echo "<TestSuite name=\"Scenario: $name\" pass=\"2\" fail=\"0\"><Test name=\"debit\" pass=\"1\" fail=\"0\"/><Test name=\"credit\" pass=\"1\" fail=\"0\"/></TestSuite>" ;;
      Overdraft) echo "<TestSuite name=\"Scenario: $name\" pass=\"1\" fail=\"1\"><TestSuite name=\"limits\" pass=\"1\" fail=\"1\"><Test name=\"limit\" pass=\"1\" fail=\"1\"><TestCase params=\"amount=500\" pass=\"0\" fail=\"1\"/><TestCase params=\"amount=5\" pass=\"1\" fail=\"0\"/></Test></TestSuite></TestSuite>" ;;
      Refund) echo "<TestSuite name=\"Test Suite: $name\" pass=\"1\" total=\"3\"><Test name=\"partial\" pass=\"1\" total=\"3\"/></TestSuite>" ;;
    esac
  done
  echo '</Exec></ResultsSession>'
} > "$report"
