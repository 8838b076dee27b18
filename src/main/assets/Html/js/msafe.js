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

/* "a~b" as n strings; missing parts read "". */
Msafe.split = function (text, n) {
    var parts = String(text === undefined || text === null ? '' : text).split('~');
    while (parts.length < n) { parts.push(''); }
    return parts;
};

/* The answer of a function Java calls with api 'up19' (evaluateJavascript: returned) or
   'down19' (loadUrl: handed to the bridge method as text, and undefined returned). */
Msafe.answer = function (api, method, value) {
    if (api !== 'down19') { return value; }
    Msafe.call(method, String(value));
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

/* ==== orders: shared by the order pages (sales-order, konfirmasi-dropper, invoice, retur,
   retur-order) and the collection pages (cash-collection, giro-collection) ==== */

/* Java keeps dates as yyyyMMdd; <input type=date> holds yyyy-mm-dd. */
Msafe.ymd = function (v) { return String(v || '').replace(/-/g, ''); };
Msafe.isoDate = function (v) {
    var s = String(v || '');
    return /^\d{8}$/.test(s) ? s.slice(0, 4) + '-' + s.slice(4, 6) + '-' + s.slice(6) : s;
};
Msafe.today = function () {
    var d = new Date(), p = function (n) { return ('0' + n).slice(-2); };
    return d.getFullYear() + '-' + p(d.getMonth() + 1) + '-' + p(d.getDate());
};

/* A save's answer: the object, or "" when there is nothing to save; below API 19 as JSON text
   through the receiver. */
Msafe.saved = function (api, receiver, obj) {
    return Msafe.answer(api, receiver, api === 'down19' && obj !== '' ? JSON.stringify(obj) : obj);
};

/* Form fields [{key, label, type ('date', 'number'), list: bridge method giving "label-code~..."
   for a select, from: the key the list or detail gives it under}]; dates and numbers read plain. */
Msafe.fields = function (box, list) {
    list.forEach(function (f) {
        var el = f.list ? Msafe.h('select', {id: 'f-' + f.key}) : Msafe.h('input', {id: 'f-' + f.key, type: f.type || 'text'});
        if (f.list) {
            Msafe.split(Msafe.call(f.list), 0).forEach(function (o) {
                var i = o.lastIndexOf('-');
                if (o) { el.appendChild(Msafe.h('option', {value: o.slice(i + 1)}, o.slice(0, i))); }
            });
        }
        box.appendChild(Msafe.h('label', {htmlFor: el.id}, f.label));
        box.appendChild(el);
    });
};
Msafe.fill = function (list, data) {
    list.forEach(function (f) {
        var el = Msafe.$('f-' + f.key), v = data[f.from || f.key];
        el.value = f.type === 'date' ? Msafe.isoDate(v) || Msafe.today() : v === undefined || v === null ? '' : v;
        if (f.list && el.selectedIndex < 0) { el.selectedIndex = 0; }
    });
};
Msafe.values = function (list) {
    var o = {};
    list.forEach(function (f) {
        var v = Msafe.$('f-' + f.key).value;
        o[f.key] = f.type === 'date' ? Msafe.ymd(v) : f.type === 'number' ? String(Msafe.num(v)) : v;
    });
    return o;
};

/* A document page: the list (section 0) of the rows (with an idpick) under cfg.key of bridge
   method cfg.list, shown as cfg.cells(row), each opened on tap (cfg.open(row) gives the form data,
   by default the row) or deleted by bridge method cfg.del(idpick, idcust); the form (1) of
   cfg.fields in page.form, cfg.edit(data) filling the rest. Defines the functions Java calls:
   cfg.create, displayForm(n), getNavigation(api) (a number: 0 list, 1 form, 2 a step inside the
   form) and backNavigation(). */
Msafe.docs = function (cfg) {
    var h = Msafe.h, page = {form: h('div', {'data-section': 1}, h('h1', {id: 'form-title'}), h('div', {id: 'fields'}))};
    page.edit = function (nodok, d) {
        page.nodok = nodok;
        Msafe.$('form-title').textContent = nodok === 'New' ? 'Dokumen Baru' : 'Dokumen ' + nodok;
        Msafe.fill(cfg.fields, d);
        if (cfg.edit) { cfg.edit(d); }
        Msafe.showSection(1);
    };
    window[cfg.create] = function () { page.edit('New', {}); };
    window.displayForm = function (n) {
        var box = Msafe.clear(Msafe.$('list')), rows = (Msafe.parse(Msafe.call(cfg.list), {})[cfg.key] || [])
            .filter(function (r) { return r && r.idpick; });
        if (!rows.length) { box.appendChild(h('p', {className: 'muted'}, 'Belum ada data')); }
        rows.forEach(function (r) {
            box.appendChild(h('div', {className: 'row', onclick: function () {
                var d = cfg.open ? cfg.open(r) : r;
                page.edit(d.idpick || r.idpick, d);
                Msafe.call('floatingBtn');
            }}, cfg.cells(r).filter(Boolean).join(' · ') + ' ', h('button', {className: 'danger', onclick: function (e) {
                e.stopPropagation();
                Msafe.call(cfg.del, r.idpick, r.idcust);
            }}, 'Hapus')));
        });
        Msafe.showSection(n);
    };
    window.getNavigation = function (api) { return Msafe.answer(api, 'receiveStringBackpress', Msafe.section); };
    window.backNavigation = function () {
        if (Msafe.section === 2) { Msafe.showSection(1); Msafe.call('floatingBtn'); } else { Msafe.showSection(0); }
    };
    document.body.appendChild(h('div', {'data-section': 0}, h('h1', null, cfg.title), h('div', {id: 'list'})));
    document.body.appendChild(page.form);
    Msafe.fields(Msafe.$('fields'), cfg.fields);
    window.displayForm(0);
    return page;
};

/* An order page: Msafe.docs plus product lines picked (section 2) from listProd() and priced by
   simulasiHarga. cfg as Msafe.docs, with detail (bridge method giving {"detail":{...}}), show (the
   row key shown), save/receiver (the save function Java calls, its pre-19 bridge method), sets
   [{key, title, total: save key of a page-priced set, tipe: simulasiHarga's type}] and selisih. */
var Orders = {lines: {}, totals: {}};
Orders.soFields = [{key: 'tglkirim', label: 'Tanggal Kirim', type: 'date'}, {key: 'nopo', label: 'No PO'},
    {key: 'tipebayar', from: 'tipetrans', label: 'Tipe Bayar', list: 'listTipeBayar'}];
Orders.returFields = [{key: 'tglretur', label: 'Tanggal Retur', type: 'date'}, {key: 'dokreff', label: 'No Referensi'},
    {key: 'alasan', label: 'Alasan'}, {key: 'note', label: 'Catatan'}];
Orders.retur = function (tipe) {
    return [{key: 'prodretur', title: 'Produk Retur', total: 'totalretur', tipe: 'TR'},
        {key: 'prodganti', title: 'Produk Ganti', total: 'totalganti', tipe: tipe}];
};

Orders.init = function (cfg) {
    var h = Msafe.h, form;
    Orders.cfg = cfg;
    cfg.sets = cfg.sets || [{key: 'produks', title: 'Produk'}];
    cfg.cells = function (r) { return [r.idpick, r[cfg.show], r.jumlah && Msafe.money(r.jumlah)]; };
    cfg.open = function (r) { return Msafe.parse(Msafe.call(cfg.detail, r.idcust, r.idpick), {}).detail || {}; };
    cfg.edit = Orders.edit;
    window[cfg.save] = function (api) { return Msafe.saved(api, cfg.receiver, Orders.doc()); };
    window.getHarga = Orders.harga;
    window.getSelisih = function (v) { Orders.selisih = v; Orders.render(); };
    Orders.page = Msafe.docs(cfg);
    form = Orders.page.form;
    cfg.sets.forEach(function (s) {
        Orders.lines[s.key] = [];
        form.appendChild(h('h2', null, s.title));
        form.appendChild(h('table', null, h('thead', null, h('tr', null, h('th', null, 'Produk'), h('th', null, 'Qty'),
            h('th', null, 'Satuan'), h('th', {className: 'num'}, 'Harga'), h('th'))), h('tbody', {id: 'lines-' + s.key})));
        form.appendChild(h('p', null, 'Total: ', h('b', {id: 'total-' + s.key})));
        form.appendChild(h('button', {className: 'secondary', onclick: function () { Orders.pick(s.key); }}, '+ Produk'));
        form.appendChild(h('button', {onclick: function () { Orders.price(s); }}, 'Hitung Harga'));
    });
    if (cfg.selisih) { form.appendChild(h('p', null, 'Selisih: ', h('b', {id: 'selisih'}))); }
    document.body.appendChild(h('div', {'data-section': 2, hidden: true}, h('h2', null, 'Pilih Produk'), h('div', {id: 'products'})));
};

Orders.edit = function (d) {
    Orders.cfg.sets.forEach(function (s) {
        Orders.lines[s.key] = (d[s.key] || []).map(function (p) {
            return {id: p.id, nama: p.nama || '', qty: p.qty || '', satuan: p.satuan || '', harga: p.harga || ''};
        });
        Orders.totals[s.key] = d[s.total || 'totalharga'] || '';
    });
    Orders.selisih = d.selisih || '';
    Orders.render();
};

Orders.products = function () {
    if (!Orders.prods) { Orders.prods = Msafe.parse(Msafe.call('listProd'), {}).produks || []; }
    return Orders.prods;
};
/* A line's units: its own, the product's default and the product's satall list. */
Orders.units = function (l) {
    var p = Orders.products().filter(function (x) { return x.idprod === l.id; })[0] || {};
    return [l.satuan, p.defsat].concat(String(p.satall || '').split(/[~,;|\s\u00fd]+/))
        .filter(function (u, i, a) { return u && a.indexOf(u) === i; });
};
Orders.pick = function (key) {
    var box = Msafe.clear(Msafe.$('products'));
    Orders.products().forEach(function (p) {
        if (!p.idprod) { return; }
        box.appendChild(Msafe.h('div', {className: 'row', onclick: function () {
            Orders.lines[key].push({id: p.idprod, nama: p.name || '', qty: '1', satuan: p.defsat || '', harga: ''});
            Orders.render();
            Msafe.showSection(1);
        }}, p.idprod + ' · ' + (p.name || '')));
    });
    Msafe.showSection(2);
};

Orders.render = function () {
    var h = Msafe.h;
    Orders.cfg.sets.forEach(function (s) {
        var body = Msafe.clear(Msafe.$('lines-' + s.key));
        Orders.lines[s.key].forEach(function (l, i) {
            var unit = h('select', {onchange: function () { l.satuan = unit.value; }});
            Orders.units(l).forEach(function (u) { unit.appendChild(h('option', {value: u, selected: u === l.satuan}, u)); });
            body.appendChild(h('tr', null, h('td', null, l.nama),
                h('td', null, h('input', {type: 'number', value: l.qty, oninput: function () { l.qty = this.value; }})),
                h('td', null, unit), h('td', {className: 'num'}, l.harga === '' ? '' : Msafe.money(l.harga)),
                h('td', null, h('button', {className: 'secondary', onclick: function () {
                    Orders.lines[s.key].splice(i, 1);
                    Orders.render();
                }}, 'x'))));
        });
        Msafe.$('total-' + s.key).textContent = Msafe.money(Orders.totals[s.key]);
    });
    if (Orders.cfg.selisih) { Msafe.$('selisih').textContent = Msafe.money(Orders.selisih); }
};

Orders.filled = function (key) {
    return Orders.lines[key].filter(function (l) { return Msafe.num(l.qty) > 0; });
};
/* The document as Java reads it: nodok ("New" or the idpick), the fields and the filled lines;
   a page-priced set also gives each line's harga and its total. "" when no line is filled. */
Orders.doc = function () {
    var c = Orders.cfg, o = Msafe.values(c.fields), n = 0;
    o.nodok = Orders.page.nodok;
    c.sets.forEach(function (s) {
        o[s.key] = Orders.filled(s.key).map(function (l) {
            var p = {id: l.id, nama: l.nama, qty: String(Msafe.num(l.qty)), satuan: l.satuan};
            if (s.total) { p.harga = String(Msafe.num(l.harga)); }
            return p;
        });
        if (s.total) { o[s.total] = String(Msafe.num(Orders.totals[s.key])); }
        n += o[s.key].length;
    });
    if (c.selisih) { o.selisih = String(Msafe.num(Orders.selisih)); }
    return n ? o : '';
};

/* simulasiHarga(json) or simulasiHarga(json, tipe); Java answers with getHarga. */
Orders.price = function (s) {
    var o = Orders.doc();
    if (o === '') { showNotification('Isi produk terlebih dahulu', 1); return; }
    Orders.priced = s.key;
    if (s.tipe) { Msafe.call('simulasiHarga', JSON.stringify(o), s.tipe); } else { Msafe.call('simulasiHarga', JSON.stringify(o)); }
};
/* getHarga(text[, selisih]): {hrgtotal, hrgdetail[]} for the lines last sent. */
Orders.harga = function (text, selisih) {
    var r = Msafe.parse(text, {}), key = Orders.priced || Orders.cfg.sets[0].key, d = r.hrgdetail || [];
    Orders.filled(key).forEach(function (l, i) { l.harga = d[i] === undefined || d[i] === null ? '' : d[i]; });
    Orders.totals[key] = r.hrgtotal || '';
    if (selisih !== undefined) { Orders.selisih = selisih; }
    Orders.render();
};

/* ==== customer profile and location: customer-profile.html and customer-lokasi.html, which have
   the same bridge ==== */
var Profile = {
    /* The customer and its location; "Muat Ulang" reads them again after the map or the id search. */
    load: function () {
        Msafe.$('idcust').textContent = Msafe.call('getIDcust') || '';
        var d = Msafe.split(Msafe.call('dtailIDcust'), 5).map(function (v) { return v === 'null' ? '' : v; });
        Msafe.$('nama').textContent = d[0];
        Msafe.$('alamat').textContent = d[1];
        Msafe.$('tipelok').value = d[2];
        Msafe.$('freezer').value = d[3];
        Msafe.$('competitor').value = d[4];
        Msafe.$('lat').textContent = Msafe.num(Msafe.call('getValueLatt'));
        Msafe.$('lon').textContent = Msafe.num(Msafe.call('getValueLongi'));
    },

    /* "tipelok~freezer~comp1,comp2", "~~" when nothing is set. */
    save: function () {
        var v = ['tipelok', 'freezer', 'competitor'].map(function (id) { return Msafe.$(id).value.replace(/~/g, ' ').trim(); });
        v[2] = v[2].split(',').map(function (s) { return s.trim(); }).filter(Boolean).join(',');
        Msafe.call('callSaveData', v.join('~'));
    }
};

/* ==== photo pages: foto-customer.html and ktp-customer.html. The photo the app's camera took
   (setPathImage), shown in #preview, with #nophoto while there is none ==== */
var photo = '';
function setPathImage(url) {
    photo = url || '';
    if (photo) { Msafe.$('preview').src = photo; }
    Msafe.$('preview').hidden = !photo;
    Msafe.$('nophoto').hidden = !!photo;
}
