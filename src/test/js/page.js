// Loads a page of src/main/assets in jsdom with a fake JSIAndroid bridge that records its calls.
const path = require('node:path');
const { JSDOM } = require('jsdom');

const ASSETS = path.join(__dirname, '..', '..', 'main', 'assets');

// methods: { name: function or value }; each call is recorded in bridge.calls as [name, ...args].
function fakeBridge(methods) {
  const bridge = { calls: [] };
  for (const [name, impl] of Object.entries(methods || {})) {
    bridge[name] = (...args) => {
      bridge.calls.push([name, ...args]);
      return typeof impl === 'function' ? impl(...args) : impl;
    };
  }
  bridge.called = (name) => bridge.calls.filter((c) => c[0] === name);
  return bridge;
}

async function loadPage(page, methods) {
  const bridge = fakeBridge(methods);
  const dom = await JSDOM.fromFile(path.join(ASSETS, page), {
    runScripts: 'dangerously',
    resources: 'usable',
    beforeParse(window) {
      window.JSIAndroid = bridge;
    },
  });
  await new Promise((resolve) => dom.window.addEventListener('load', resolve));
  return { window: dom.window, document: dom.window.document, bridge };
}

module.exports = { loadPage, fakeBridge };
