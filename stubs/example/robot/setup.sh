#!/bin/sh
# Demo "Setup install command" of the robot_framework_v3 session: nothing to install, it says so.
echo "nothing to install in $(pwd)"
