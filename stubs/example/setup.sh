#!/bin/sh
# Prepares the material of the demo sessions in the copy of stubs/ that holds this script (/tmp/demo
# in the README): the svn repository (revision 1 holds create.bat, revision 2 adds a folder), the
# svn.exe link the svn launcher calls and the jar the jar launcher runs.
set -e
demo=$(cd "$(dirname "$0")/.." && pwd)
svnadmin create "$demo/svnrepo"
svn import -q -m "create.bat" "$demo/example/bat/orders" "file://$demo/svnrepo/orders"
svn mkdir -q -m "archive" "file://$demo/svnrepo/orders/archive"
ln -s "$(command -v svn)" "$demo/svnbin\\svn.exe"
javac -d "$demo/example/jar" "$demo/example/jar/Hello.java"
jar --create --file "$demo/example/jar/hello_app.jar" --main-class Hello -C "$demo/example/jar" Hello.class
