
esprima.parse1 = function (code) { return esprima.parse(code, {loc: true}); };
