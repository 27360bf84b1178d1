#!/bin/sh
# Stand-in for SoapUI's testrunner.sh (SoapUI is not served by a registry here): see soapui_runner.py.
exec python3 "$(dirname "$0")/soapui_runner.py" testrunner "$@"
