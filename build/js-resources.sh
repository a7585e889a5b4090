#!/bin/bash
# Takes the JavaScript libraries the code loads from the class path out of npm packages,
# appends the project's own lines, and writes them under the given resource folder.
set -e
out="$1"
here="$(cd "$(dirname "$0")" && pwd)"
work="$(dirname "$out")/npm"
js="$out/nova/js/resources"
script="$out/nova/script/resources"
[ -f "$js/esprima.js" ] && [ -f "$js/parse-js.js" ] && [ -f "$script/underscore.js" ] \
    && [ -f "$script/jstat.min.js" ] && exit 0
mkdir -p "$work" "$js" "$script"
unpack() {  # package@version -> folder
    local dir="$work/${1%@*}"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$work" && npm pack "$1" --silent --pack-destination "$work" > pack.txt)
    tar xzf "$work/$(tail -1 "$work/pack.txt")" -C "$dir"
    echo "$dir/package"
}
p=$(unpack esprima@1.2.5)
cat "$p/esprima.js" "$here/esprima-tail.js" > "$js/esprima.js"
p=$(unpack uglify-js@1.3.5)
cat "$here/parse-js-head.js" "$p/lib/parse-js.js" "$here/parse-js-tail.js" > "$js/parse-js.js"
p=$(unpack underscore@1.13.8)
cp "$p/underscore.js" "$script/underscore.js"
p=$(unpack jstat@1.9.6)
cp "$p/dist/jstat.min.js" "$script/jstat.min.js"
