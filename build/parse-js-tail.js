
// Rhino hands back ConsStrings; the tree is rebuilt with plain strings.
(function () {
    var raw = parse;
    function flat(n) {
        if (typeof n == "string") return String(n);
        if (n instanceof Array) {
            var r = [];
            for (var i = 0; i < n.length; i++) r.push(flat(n[i]));
            return r;
        }
        return n;
    }
    parse = function (code) { return flat(raw(code)); };
})();
