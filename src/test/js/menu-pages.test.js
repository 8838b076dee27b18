// Pages of the main menu screens, with a fake JSIAndroid answering as the Java does.
const test = require('node:test');
const assert = require('node:assert');
const { loadPage } = require('./page');

const $ = (p, sel) => p.document.querySelector(sel);
const text = (p, sel) => $(p, sel).textContent;

test('list-customer: rows, state, count; opens and routes a customer', async () => {
  const p = await loadPage('Html/list-customer.html', {
    sendJSONtoHtml: '{"custs":[{"_id":"C1","nama":"Toko A","alamat":"Jl. X","flag":"1","jmltop":"0","Bolehgr":"0"},'
      + '{"_id":"C2","nama":"Toko B","alamat":"Jl. Y","flag":"2","nocall":"R1"},{"_id":"C3","nama":"Toko C"}]}',
    Ncust: '2~3', MenuListCust: null, onGetMapDirection: null, backArrow: null,
  });
  assert.match(text(p, '#list'), /Toko A.*Selesai.*Jl\. X.*Toko B.*Gagal call: R1.*Toko C.*Extra call/);
  assert.strictEqual(text(p, '#count'), '2/3');
  p.document.querySelectorAll('.row')[1].click();
  p.document.querySelectorAll('.row button')[0].click();
  $(p, 'h1 button').click();
  assert.deepStrictEqual(p.bridge.calls.slice(2), [['MenuListCust', 'C2'], ['onGetMapDirection', 'C1'], ['backArrow']]);
});

test('list-extracall: marks added customers, adds one with six parts', async () => {
  const p = await loadPage('Html/list-extracall.html', {
    sendJSONtoHtml: '{"custs":[{"_id":"C1","nama":"Toko A","alamat":"Jl. X","urutan":"1","jmltop":"14","Bolehgr":"1","flag":"1"},'
      + '{"_id":"C2","nama":"Toko B","urutan":"2","jmltop":"7","Bolehgr":"0"}]}',
    sendExtraCall: 'C1~', Ncust: '1~2', MenuListCust: null,
  });
  assert.match(text(p, '#list'), /Sudah ditambahkanToko A/);
  assert.strictEqual(text(p, '#count'), '1/2');
  $(p, '.row button').click();
  assert.deepStrictEqual(p.bridge.called('MenuListCust'), [['MenuListCust', 'C2~Toko B~~2~7~0']]);
});

test('dsr-expense: fills from getAndro1, saves all ten keys, "" when empty', async () => {
  const d = { jamawal: '08:00', jamakhir: '17:00', kmawal: '100', kmakhir: '150', bbm: '50000', parkir: '0',
    servis: '0', muat: '0', travel: '10000', keterangan: 'ok' };
  const p = await loadPage('Html/dsr-expense.html', { getAndro1: JSON.stringify(d), receiveFromaAndro1: null });
  assert.strictEqual($(p, '#kmakhir').value, '150');
  p.window.save();
  assert.deepStrictEqual(JSON.parse(p.bridge.called('receiveFromaAndro1')[0][1]), d);
  assert.ok(!('backArrow' in p.bridge));
  const e = await loadPage('Html/dsr-expense.html', { getAndro1: '', receiveFromaAndro1: null });
  e.window.save();
  assert.deepStrictEqual(e.bridge.called('receiveFromaAndro1'), [['receiveFromaAndro1', '']]);
});

test('request-otc: shows sendOTC, saves "~maxOtc~maxCar~alasan", needs max OTC', async () => {
  const p = await loadPage('Html/request-otc.html', { sendOTC: 'Approved~5~3~stok', saveOTC: null });
  assert.strictEqual(text(p, '#status'), 'Approved');
  $(p, '#maxcar').value = '4';
  p.window.save();
  assert.deepStrictEqual(p.bridge.called('saveOTC'), [['saveOTC', '~5~4~stok']]);
  $(p, '#maxotc').value = '';
  p.window.save();
  assert.strictEqual(p.bridge.called('saveOTC').length, 1);
  assert.strictEqual($(p, '#notification').className, 'notice notice-1');
});

test('report-penerimaan: the eight figures', async () => {
  const p = await loadPage('Html/report-penerimaan.html', {
    sendReportPenerimaan: 'K~1,500.00~1,000.00~500.00~2,000.00~3~100.00~1' });
  assert.match(text(p, '#report'), /Cash1,000\.00Giro500\.00Total Penerimaan1,500\.00Total Invoice \(3\)2,000\.00Total Retur \(1\)100\.00/);
});

test('searchform and listidcustomer: search, then choose an id', async () => {
  const s = await loadPage('Html/searchform.html', { onSearchClick: null });
  $(s, '#term').value = ' tok ';
  $(s, 'button').click();
  assert.deepStrictEqual(s.bridge.called('onSearchClick'), [['onSearchClick', 'tok']]);
  const l = await loadPage('bootstrap3/listidcustomer.html', { getValueIDcust: 'A1~B2', chooseID: null });
  const rows = l.document.querySelectorAll('.row');
  assert.strictEqual(rows.length, 2);
  rows[1].click();
  assert.deepStrictEqual(l.bridge.called('chooseID'), [['chooseID', 'B2']]);
});
