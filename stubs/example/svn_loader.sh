#!/bin/sh
# Demo test loader for the generic_version_control launcher, to be put in the folder the agent runs
# in: exports the files matching the filter $3 of the repository folder $1/$2 into $4 with svn
# (as user $5 with password $6 when given).
export=$(mktemp -d)/export
svn export -q --force ${5:+--username "$5" --password "$6"} "$1/$2" "$export" || exit 1
mkdir -p "$4" && cd "$export" && find . -type f -name "$3" -exec cp --parents {} "$4" \;
