// Page tests of cash-collection, giro-collection, gagal-call and penerimaan-customer.
const test = require('node:test');
const assert = require('node:assert');
const { loadPage } = require('./page');

const plain = (o) => JSON.parse(JSON.stringify(o));

test('cash collection: list on load, allocate, edit, delete', async () => {
  const { window, document, bridge } = await loadPage('Html/cash-collection.html', {
    getAndro1: JSON.stringify({ cash: [{ idcust: 'C1', idpick: 'CA9', jumlah: '700', ket: 'k' }] }),
    getAndro2: JSON.stringify([{ id: '1', no: 'INV1', tgl: '20240101', jumlah: '1500.00' }, { id: '2', no: 'INV2', tgl: '20240102', jumlah: '900' }]),
    floatingBtn: null, deleteCash: null, receiveFromaAndro1: null });
  assert.strictEqual(bridge.called('getAndro1').length, 1);
  assert.strictEqual(window.getNavigation('up19'), 0);
  window.displayCreateCashCollection();
  assert.strictEqual(window.saveCashCollection('up19'), '');
  document.querySelector('#invoices input').value = '1500';
  assert.deepStrictEqual(plain(window.saveCashCollection('up19')), { total: '1500', keterangan: '', nodok: 'New',
    invoice: [{ id: 'INV1', tanggal: '20240101', jmlinv: '1500', lunasi: 'true', alokasi: '1500' }] });
  window.saveCashCollection('down19');
  assert.strictEqual(JSON.parse(bridge.called('receiveFromaAndro1')[0][1]).invoice.length, 1);
  assert.strictEqual(window.displayForm(0), undefined);
  assert.strictEqual(bridge.called('getAndro1').length, 2);
  document.querySelector('#list .row').click();
  assert.strictEqual(window.getNavigation('up19'), 1);
  document.querySelectorAll('#invoices input')[1].value = '100';
  const o = window.saveCashCollection('up19');
  assert.deepStrictEqual([o.nodok, o.total, o.keterangan, o.invoice[0].lunasi], ['CA9', '700', 'k', 'false']);
  window.backNavigation();
  document.querySelector('#list button').click();
  assert.deepStrictEqual(bridge.called('deleteCash')[0], ['deleteCash', 'CA9', 'C1']);
});

test('giro collection: edit a listed giro, create needs an amount', async () => {
  const giro = { idcust: 'C1', idpick: 'GI9', jumlah: '2000', nogiro: 'G1', tgl: '20240101', tgldue: '20240301', bank: 'BCA', ket: '' };
  const { window, document, bridge } = await loadPage('Html/giro-collection.html', {
    sendListGiro: JSON.stringify({ giro: [giro] }), floatingBtn: null, deleteGiro: null });
  document.querySelector('#list .row').click();
  const { idcust, idpick, ...rest } = giro;
  assert.deepStrictEqual(plain(window.saveGiroCollection('up19')), { ...rest, nodok: 'GI9' });
  window.displayCreateGiroCollection();
  document.querySelector('#f-nogiro').value = 'G2';
  assert.strictEqual(window.saveGiroCollection('up19'), '');
  window.displayForm(0);
  document.querySelector('#list button').click();
  assert.deepStrictEqual(bridge.called('deleteGiro')[0], ['deleteGiro', 'GI9', 'C1']);
});

test('gagal call: shows the saved reason, returns the chosen code', async () => {
  const { window, document, bridge } = await loadPage('Html/gagal-call.html', {
    getAlasanGC: JSON.stringify([{ kode: 'A1', alasan: 'Tutup' }, { kode: 'A2', alasan: 'Stok penuh' }, {}]),
    ketGagalCall: 'A2', receiveStringGC: null });
  assert.match(document.body.textContent, /Tersimpan: Stok penuh/);
  assert.strictEqual(window.saveNoCall('up19'), 'A2');
  document.querySelector('#alasan').value = '';
  assert.strictEqual(window.saveNoCall('up19'), '');
  window.saveNoCall('down19');
  assert.deepStrictEqual(bridge.called('receiveStringGC')[0], ['receiveStringGC', '']);
});

test('penerimaan customer shows name, cash, giro and total', async () => {
  const { document } = await loadPage('Html/penerimaan-customer.html', { listPenerimaanCust: 'Toko A~1,500.00~0.00~1,500.00' });
  assert.deepStrictEqual([...document.querySelectorAll('td')].map((td) => td.textContent), ['Toko A', '1,500.00', '0.00', '1,500.00']);
});
