# Demo test for the python launcher: testcase 1 passes, any other fails.
import sys
import time

args = dict(arg[1:].split("=", 1) for arg in sys.argv[1:] if "=" in arg)


def line(tag, message):
    return time.strftime("%Y-%m-%d %H:%M:%S ") + tag + " " + message + "\n"


with open(args["log"], "w") as log:
    log.write(line("[Log]", "user is " + args.get("user", "nobody")))
    if args["testcaseIndex"] == "1":
        log.write(line("[Success]", "login accepted"))
    else:
        log.write(line("[Failure]", "login refused"))
open("test_completed.txt", "w").close()
