/* Shared script of the app's pages: the JSIAndroid bridge, notifications, sections and small
   DOM helpers. Each page holds its own functions in an inline script after this one. */

var Msafe = {};

/* The bridge the app adds to the WebView, or null when the page runs outside it. */
Msafe.bridge = function () {
    return window.JSIAndroid || null;
};

/* Calls a bridge method if it exists; returns its result, or undefined. */
Msafe.call = function (name) {
    var b = Msafe.bridge();
    if (!b || typeof b[name] !== 'function') { return undefined; }
    return b[name].apply(b, Array.prototype.slice.call(arguments, 1));
};

/* Parses JSON text from the bridge; empty or broken text gives the fallback. */
Msafe.parse = function (text, fallback) {
    if (text === undefined || text === null || text === '') { return fallback; }
    if (typeof text !== 'string') { return text; }
    try { return JSON.parse(text); } catch (e) { return fallback; }
};

Msafe.$ = function (id) {
    return document.getElementById(id);
};

/* Builds an element: h('td', {className: 'x'}, 'text', child, ...). */
Msafe.h = function (tag, props) {
    var el = document.createElement(tag);
    var key;
    for (key in (props || {})) {
        if (key === 'onclick' || key === 'onchange' || key === 'oninput') { el[key] = props[key]; }
        else if (key in el && key !== 'list') { el[key] = props[key]; }
        else { el.setAttribute(key, props[key]); }
    }
    for (var i = 2; i < arguments.length; i++) {
        var c = arguments[i];
        if (c === undefined || c === null) { continue; }
        el.appendChild(typeof c === 'object' ? c : document.createTextNode(String(c)));
    }
    return el;
};

Msafe.clear = function (el) {
    while (el.firstChild) { el.removeChild(el.firstChild); }
    return el;
};

/* A number from text such as "1,500.00"; anything else gives 0. */
Msafe.num = function (v) {
    var n = parseFloat(String(v === undefined || v === null ? '' : v).replace(/,/g, ''));
    return isNaN(n) ? 0 : n;
};

/* "1,500.00" */
Msafe.money = function (v) {
    var parts = Msafe.num(v).toFixed(2).split('.');
    return parts[0].replace(/\B(?=(\d{3})+(?!\d))/g, ',') + '.' + parts[1];
};

/* Shows one section: the elements with data-section="n"; the others are hidden. */
Msafe.section = 0;
Msafe.showSection = function (n) {
    Msafe.section = n;
    var all = document.querySelectorAll('[data-section]');
    for (var i = 0; i < all.length; i++) {
        all[i].hidden = String(all[i].getAttribute('data-section')) !== String(n);
    }
};

/* A message on the page: type 0 done, 1 warning, 2 error. */
function showNotification(msg, type) {
    var box = Msafe.$('notification');
    if (!box) {
        box = Msafe.h('div', {id: 'notification'});
        document.body.insertBefore(box, document.body.firstChild);
    }
    box.className = 'notice notice-' + (type || 0);
    box.textContent = msg === undefined || msg === null ? '' : String(msg);
    box.hidden = box.textContent === '';
    if (type) { Msafe.call('vibrate'); }
}
