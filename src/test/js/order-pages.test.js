// Page tests of sales-order.html, konfirmasi-dropper.html and invoice.html against a fake JSIAndroid.
const test = require('node:test');
const assert = require('node:assert');
const { loadPage } = require('./page');

const listProd = JSON.stringify({ produks: [{ idprod: '101', name: 'Teh', defsat: 'PCS', satall: 'PCS,BOX' }] });
const row = { _id: '1', idcust: 'C1', idpick: 'SO9', jumlah: '1000', tglkirim: '20240131', nilai: '5000' };
const line = { index: 0, id: '101', qty: '2', satuan: 'BOX', nama: 'Teh', harga: '900' };
const btn = (d, text) => [...d.querySelectorAll('button')].find((b) => b.textContent === text);
// Adds product 101 to the form's line set through the picker.
const addLine = (d) => { btn(d, '+ Produk').click(); d.querySelector('#products .row').click(); };
const so = {
  sendListSO: JSON.stringify({ so: [row, {}] }), listTipeBayar: 'Kredit (TOP=30)-K~Tunai-T', listProd,
  detailSO: JSON.stringify({ detail: { idpick: 'SO9', tglkirim: '20240131', nopo: 'PO1', tipetrans: 'T', produks: [line] } }),
  deleteSO: null, floatingBtn: null, simulasiHarga: null, receiveStringSO: null, receiveStringBackpress: null,
};

test('sales order: list, detail, delete', async () => {
  const { window, document, bridge } = await loadPage('Html/sales-order.html', so);
  assert.strictEqual(document.querySelectorAll('#list .row').length, 1);
  assert.strictEqual(window.getNavigation('up19'), 0);
  document.querySelector('#list .row').click();
  assert.deepStrictEqual(bridge.called('detailSO')[0], ['detailSO', 'C1', 'SO9']);
  assert.ok(bridge.called('floatingBtn').length);
  assert.deepStrictEqual(JSON.parse(JSON.stringify(window.saveSalesOrder('up19'))), {
    tglkirim: '20240131', nopo: 'PO1', tipebayar: 'T', nodok: 'SO9',
    produks: [{ id: '101', nama: 'Teh', qty: '2', satuan: 'BOX' }] });
  window.backNavigation();
  document.querySelector('#list .row button').click();
  assert.deepStrictEqual(bridge.called('deleteSO')[0], ['deleteSO', 'SO9', 'C1']);
});

test('sales order: create, price, navigate, save', async () => {
  const { window, document, bridge } = await loadPage('Html/sales-order.html', so);
  assert.strictEqual(window.displayCreateSO(), undefined);
  assert.strictEqual(window.saveSalesOrder('up19'), '');
  addLine(document);
  assert.strictEqual(window.getNavigation('up19'), 1);
  btn(document, '+ Produk').click();
  assert.strictEqual(window.getNavigation('up19'), 2);
  window.backNavigation();
  btn(document, 'Hitung Harga').click();
  const sent = bridge.called('simulasiHarga')[0];
  assert.strictEqual(sent.length, 2);
  assert.strictEqual(JSON.parse(sent[1]).nodok, 'New');
  assert.strictEqual(window.getHarga('{"hrgtotal":"990","hrgdetail":["990.0000000000001"]}'), undefined);
  assert.match(document.querySelector('#lines-produks').textContent, /990\.00/);
  const o = window.saveSalesOrder('up19');
  assert.deepStrictEqual([o.nodok, o.tipebayar, o.produks[0].qty, o.produks[0].satuan], ['New', 'K', '1', 'PCS']);
  assert.strictEqual(window.saveSalesOrder('down19'), undefined);
  assert.deepStrictEqual(JSON.parse(bridge.called('receiveStringSO')[0][1]), JSON.parse(JSON.stringify(o)));
  window.getNavigation('down19');
  assert.deepStrictEqual(bridge.called('receiveStringBackpress')[0], ['receiveStringBackpress', '1']);
});

test('dropper confirmation lists "sj" rows with their nilai', async () => {
  const { window, document } = await loadPage('Html/konfirmasi-dropper.html',
    { ...so, sendListSO: JSON.stringify({ sj: [row] }), detailSO: '{"detail":{}}' });
  assert.match(document.querySelector('#list').textContent, /SO9.*5000/);
  document.querySelector('#list .row').click();
  assert.strictEqual(window.saveSalesOrder('up19'), '');
});

test('canvas invoice saves its own keys', async () => {
  const { window, document, bridge } = await loadPage('Html/invoice.html', {
    sendListInvoice: '{"invoice":[]}', listTipeBayar: 'Tunai-T', listProd, receiveStringINV: null });
  window.displayCreateInvoice();
  addLine(document);
  document.querySelector('#f-nolpb').value = 'L1';
  const o = window.saveInvoice('up19');
  assert.deepStrictEqual(Object.keys(o).sort(), ['dokreff', 'nodok', 'nolpb', 'produks', 'tgltrans', 'tipebayar']);
  assert.strictEqual(o.nolpb, 'L1');
  assert.match(o.tgltrans, /^\d{8}$/);
  window.saveInvoice('down19');
  assert.strictEqual(bridge.called('receiveStringINV').length, 1);
});
