// Page tests of retur-order.html and retur.html (under the customer-return and tukar guling bridges).
const test = require('node:test');
const assert = require('node:assert');
const { loadPage } = require('./page');

const listProd = JSON.stringify({ produks: [{ idprod: '101', name: 'Teh', defsat: 'PCS', satall: '' }] });
const btns = (d, text) => [...d.querySelectorAll('button')].filter((b) => b.textContent === text);
const addLine = (d, i) => { btns(d, '+ Produk')[i].click(); d.querySelector('#products .row').click(); };
const plain = (o) => JSON.parse(JSON.stringify(o));
const item = (harga) => ({ index: 0, id: '101', qty: '2', satuan: 'PCS', nama: 'Teh', harga });

test('retur order: detail, pricing of both sets, save', async () => {
  const { window, document, bridge } = await loadPage('Html/retur-order.html', {
    sendListReturOrder: JSON.stringify({ returorder: [{ idcust: 'C1', idpick: 'RO9', tglretur: '20240131' }] }),
    detailReturOrder: JSON.stringify({ detail: { idpick: 'RO9', tglretur: '20240131', dokreff: 'D1', note: 'n', alasan: 'rusak',
      totalretur: '1000', totalganti: '800', selisih: '200', prodretur: [item('500')], prodganti: [item('400')] } }),
    listProd, simulasiHarga: null, floatingBtn: null, deleteReturOrder: null });
  assert.strictEqual(window.getNavigation(), 0);
  document.querySelector('#list .row').click();
  assert.strictEqual(window.getNavigation(), 1);
  const line = { id: '101', nama: 'Teh', qty: '2', satuan: 'PCS' };
  assert.deepStrictEqual(plain(window.saveReturOrder()), { tglretur: '20240131', dokreff: 'D1', alasan: 'rusak', note: 'n',
    nodok: 'RO9', prodretur: [{ ...line, harga: '500' }], totalretur: '1000', prodganti: [{ ...line, harga: '400' }],
    totalganti: '800', selisih: '200' });
  window.displayCreateReturOrder();
  assert.strictEqual(window.saveReturOrder(), '');
  addLine(document, 0);
  addLine(document, 1);
  btns(document, 'Hitung Harga')[0].click();
  btns(document, 'Hitung Harga')[1].click();
  assert.deepStrictEqual(bridge.called('simulasiHarga').map((c) => c[2]), ['TR', 'RO']);
  assert.strictEqual(JSON.parse(bridge.called('simulasiHarga')[1][1]).prodretur.length, 1);
  assert.strictEqual(window.getSelisih('300.0'), undefined);
  window.getHarga('{"hrgtotal":"1200","hrgdetail":["1200"]}', '300.0');
  const o = window.saveReturOrder();
  assert.deepStrictEqual([o.nodok, o.totalganti, o.prodganti[0].harga, o.selisih, o.totalretur], ['New', '1200', '1200', '300', '0']);
});

test('retur.html under the customer-return bridge', async () => {
  const { window, document, bridge } = await loadPage('Html/retur.html', {
    sendListRetur: '{"retur":[]}', listProd, simulasiHarga: null, receiveStringRC: null });
  assert.strictEqual(typeof window.saveTukarGuling, 'undefined');
  window.displayCreateRetur();
  addLine(document, 0);
  btns(document, 'Hitung Harga')[0].click();
  assert.strictEqual(bridge.called('simulasiHarga')[0].length, 2);
  const o = window.saveRetur('up19');
  assert.deepStrictEqual(Object.keys(o).sort(), ['alasan', 'dokreff', 'nodok', 'produks', 'tgltrans', 'tipeharga']);
  assert.strictEqual(window.getNavigation('up19'), 1);
  window.saveRetur('down19');
  assert.strictEqual(JSON.parse(bridge.called('receiveStringRC')[0][1]).nodok, 'New');
});

test('retur.html under the tukar guling bridge', async () => {
  const { window, document, bridge } = await loadPage('Html/retur.html', {
    sendListTukarGuling: JSON.stringify({ tukarguling: [{ idcust: 'C1', idpick: 'TG9' }] }), listProd, simulasiHarga: null });
  assert.strictEqual(typeof window.saveRetur, 'undefined');
  assert.match(document.querySelector('#list').textContent, /TG9/);
  window.displayCreateTukarGuling();
  addLine(document, 1);
  btns(document, 'Hitung Harga')[1].click();
  assert.strictEqual(bridge.called('simulasiHarga')[0][2], 'TG');
  assert.strictEqual(window.saveTukarGuling().prodganti[0].id, '101');
});
