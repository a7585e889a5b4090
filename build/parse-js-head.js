var exports = {};
