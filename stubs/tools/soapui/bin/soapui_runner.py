"""Stand-in for SoapUI's command-line runners (SoapUI is not served by a registry here), started by
testrunner.sh and securitytestrunner.sh beside it with the runner's name first.

It reads the project XML file (the last argument), finds the test suite -s and its test case -c
(an error and exit code 1 when either is missing), runs each Groovy script step of that test case
with sh from the project's folder (a non-zero exit is a failed assertion; -e gives the endpoint
to the scripts as ENDPOINT) and prints the summary lines of the runner. With -f it writes the JUnit
report report.xml into that folder. -r, -j, -F and -R are taken as given.
"""
import os
import subprocess
import sys
import time
import xml.etree.ElementTree as ElementTree
from xml.sax.saxutils import quoteattr


def children(element, tag):
    return [child for child in element if child.tag.rsplit("}", 1)[-1] == tag]


def main(runner, args):
    options = {arg[1]: arg[2:] for arg in args[:-1] if arg.startswith("-") and len(arg) > 1}
    project = args[-1]
    print(runner + " running " + project)
    root = ElementTree.parse(project).getroot()
    suites = [suite for suite in children(root, "testSuite") if suite.get("name") == options.get("s")]
    if not suites:
        print("ERROR: test suite [%s] not found in %s" % (options.get("s"), project))
        return 1
    cases = [case for case in children(suites[0], "testCase") if case.get("name") == options.get("c")]
    if not cases:
        print("ERROR: test case [%s] not found in test suite [%s]" % (options.get("c"), options.get("s")))
        return 1
    start = time.time()
    steps = children(cases[0], "testStep")
    environment = dict(os.environ, ENDPOINT=options.get("e", ""))
    scripts = failed = 0
    for step in steps:
        if step.get("type") != "groovy":
            continue
        scripts += 1
        script = "".join(node.text or "" for node in step.iter() if node.tag.rsplit("}", 1)[-1] == "script")
        print("running step [%s]" % step.get("name"), flush=True)
        if subprocess.run(["sh", "-c", script], cwd=os.path.dirname(os.path.abspath(project)), env=environment).returncode != 0:
            failed += 1
            print("assertion failed in step [%s]" % step.get("name"))
    taken = int((time.time() - start) * 1000)
    print("SoapUI %s Summary" % ("TestCaseRunner" if runner == "testrunner" else "SecurityTestRunner"))
    print("-----------------------------")
    print("Time Taken: %dms" % taken)
    if runner == "testrunner":
        print("Total TestSuites: 1")
        print("Total TestCases: 1 (%d failed)" % (1 if failed else 0))
        print("Total TestSteps: %d" % len(steps))
        print("Total Request Assertions: %d" % scripts)
        print("Total Failed Assertions: %d" % failed)
    else:
        print("Total SecurityTests: 1")
        print("Total SecurityScans: %d" % len(steps))
        print("Total SecurityScan Requests: %d" % scripts)
        print("Total Failed SecurityScan Requests: %d" % failed)
    if "f" in options:
        os.makedirs(options["f"], exist_ok=True)
        with open(os.path.join(options["f"], "report.xml"), "w") as report:
            report.write('<testsuite name=%s tests="1" failures="%d" time="%.3f">\n  <testcase name=%s>%s</testcase>\n</testsuite>\n'
                         % (quoteattr(options["s"]), 1 if failed else 0, taken / 1000.0, quoteattr(options["c"]),
                            '<failure message="%d failed assertions"/>' % failed if failed else ""))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1], sys.argv[2:]))
