// Pages of the customer screens, with a fake JSIAndroid answering as the Java does.
const test = require('node:test');
const assert = require('node:assert');
const { loadPage } = require('./page');

const $ = (p, sel) => p.document.querySelector(sel);

test('info-customer: customer, sales, grouped invoice history, photo', async () => {
  const p = await loadPage('Html/info-customer.html', {
    sendInfoCusttoHtml: 'C1~Toko A~Jl. X',
    sendHistPenjualanData: '{"penjualan":[{"bulan":"Jan","totpenj":"1,000.00"}]}',
    sendHistInvoiceData: '[{"produk":[{"trans":[{"tgl":"d1","jum":"5"},{"tgl":"d2","jum":"3"}],"prodid":"P1",'
      + '"namaid":"Teh"}],"groupid":"G1"},{}]*R1~R2',
    changeFotoCust: 'img/cover.jpg',
  });
  assert.strictEqual($(p, '#nama').textContent, 'Toko A');
  assert.match($(p, '#penjualan').textContent, /Jan1,000\.00/);
  assert.match($(p, '#invoice').textContent, /G1.*Teh \(P1\)d15d23/);
  assert.strictEqual($(p, '#refs').textContent, 'Ref: R1, R2');
  assert.strictEqual($(p, '#foto').getAttribute('src'), 'img/cover.jpg');
});

for (const page of ['customer-profile', 'customer-lokasi']) {
  test(`${page}: shows the customer and location, dialog, map, save`, async () => {
    const p = await loadPage(`Html/${page}.html`, {
      getIDcust: 'C1', dtailIDcust: 'Toko A~Jl. X~null~null~', getValueLatt: -6.2, getValueLongi: 106.8,
      callDialog: null, callMap: null, callSaveData: null,
    });
    assert.match(p.document.body.textContent, /Toko A C1Jl\. X\s+Lokasi: -6\.2, 106\.8/);
    assert.strictEqual($(p, '#tipelok').value, '');
    p.window.Profile.save();
    $(p, '#freezer').value = 'F1';
    $(p, '#competitor').value = 'X, Y';
    p.window.Profile.save();
    assert.deepStrictEqual(p.bridge.called('callSaveData'), [['callSaveData', '~~'], ['callSaveData', '~F1~X,Y']]);
    for (const b of p.document.querySelectorAll('button.secondary')) b.click();
    assert.ok(p.bridge.called('callMap').length && p.bridge.called('callDialog').length);
  });
}

test('foto-customer: list, form, photo, save, navigation', async () => {
  const p = await loadPage('Html/foto-customer.html', {
    sendListFotoCust: '{"foto":[{"idfoto":"","path":"file:///a.jpg","ket":"Depan Customer","statupdate":"(Belum Upload)"},{}]}',
    floatingBtn: null, receiveStringFC: null, receiveStringBackpress: null,
  });
  const w = p.window;
  assert.match($(p, '#list').textContent, /Depan Customer \(Belum Upload\)/);
  assert.strictEqual(w.getNavigation('up19'), 0);
  $(p, '.row').click();
  assert.ok(p.bridge.called('floatingBtn').length);
  assert.strictEqual(w.getNavigation('up19'), 1);
  assert.strictEqual(w.displayCreateFotoCust(), undefined);
  assert.strictEqual(w.saveFotoCust('up19'), '');
  assert.strictEqual(w.setPathImage('file:///b.jpg'), undefined);
  assert.strictEqual($(p, '#notes option').value, 'Depan Customer');
  $(p, '#note').value = 'Etalase';
  assert.strictEqual(w.saveFotoCust('up19'), 'New~file:///b.jpg~Etalase');
  $(p, '#preview').click();
  assert.strictEqual(w.getNavigation('up19'), 2);
  assert.strictEqual(w.getNavigation('down19'), undefined);
  assert.strictEqual(w.saveFotoCust('down19'), undefined);
  assert.deepStrictEqual(p.bridge.calls.slice(-2), [['receiveStringBackpress', '2'], ['receiveStringFC', 'New~file:///b.jpg~Etalase']]);
  w.backNavigation();
  assert.strictEqual(w.getNavigation('up19'), 1);
  assert.strictEqual(w.displayForm(0), undefined);
  assert.strictEqual(w.getNavigation('up19'), 0);
  w.showNotification('Data Tidak Boleh Kosong !!!', 1);
  assert.strictEqual($(p, '#notification').textContent, 'Data Tidak Boleh Kosong !!!');
});

test('ktp-customer: none gives floatingBtn; form saves {ktp,nama,foto}', async () => {
  const p = await loadPage('Html/ktp-customer.html', { onGetKtpCustomer: '{}', floatingBtn: null, onSaveKtpCustomer: null });
  const w = p.window;
  assert.strictEqual(p.bridge.called('floatingBtn').length, 1);
  w.displayCreateFotoCust();
  assert.strictEqual(w.getNavigation('up19'), 1);
  $(p, '#noktp').value = '3201';
  $(p, '#nama').value = 'Budi';
  assert.strictEqual(w.GetDataSave(), undefined);
  assert.strictEqual(p.bridge.called('onSaveKtpCustomer').length, 0);
  w.setPathImage('file:///k.jpg');
  w.GetDataSave();
  assert.deepStrictEqual(JSON.parse(p.bridge.called('onSaveKtpCustomer')[0][1]), { ktp: '3201', nama: 'Budi', foto: 'file:///k.jpg' });
  w.backNavigation();
  assert.strictEqual(w.getNavigation('up19'), 0);
  const s = await loadPage('Html/ktp-customer.html', { onGetKtpCustomer: '{"ktp":"3201","nama":"Budi","foto":"file:///k.jpg"}', floatingBtn: null });
  assert.match($(s, '#ktp').textContent, /3201.*Budi/);
  assert.strictEqual(s.bridge.called('floatingBtn').length, 0);
});
