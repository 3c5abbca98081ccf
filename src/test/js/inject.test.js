// Runs the five inject scripts, in the plugin's DEFAULT_INJECT order, on a tiny review page.
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const dir = path.join(__dirname, '../../main/assets/public/inject');
const files = ['parser.js', 'core.js', 'panel.js', 'mobile-bridge.js', 'mobile-content.js'];

const PAGE = `<button class="submit">提交留言</button>
<div class="el-dialog__wrapper" style="display: none;"><div class="el-dialog">
  <span class="el-dialog__title">旧弹窗</span></div></div>
<div class="el-dialog__wrapper"><div class="el-dialog">
  <div class="el-dialog__header"><span class="el-dialog__title">留言 #42</span></div>
  <div class="el-dialog__body"><p>买家：能便宜吗？</p>
    <div class="el-textarea"><textarea>旧草稿</textarea></div></div>
</div></div>`;

function page(html) {
  const dom = new JSDOM(html, { url: 'https://review.portal.example/#/cases', runScripts: 'outside-only' });
  const messages = [];
  dom.window.MercariAndroidBridge = { postMessage: (json) => messages.push(JSON.parse(json)) };
  const inject = () => files.forEach((f) => dom.window.eval(fs.readFileSync(path.join(dir, f), 'utf8')));
  inject();
  return { window: dom.window, messages, inject };
}

test('parseCase reads the open dialog without its draft box, and fails with none open', () => {
  const { window } = page(PAGE);
  const found = window.MercariMobilePage.parseCase();
  assert.deepStrictEqual({ ...found }, { ok: true, title: '留言 #42', text: '买家：能便宜吗？' });
  assert.match(window.document.getElementById('ma-mobile-panel').textContent, /留言 #42/);

  const closed = page('<div class="el-dialog__wrapper" style="display:none"><div class="el-dialog"></div></div>');
  assert.strictEqual(closed.window.MercariMobilePage.parseCase().ok, false);
});

test('fillDraft fills the textarea and fires input, clicking nothing', () => {
  const { window } = page(PAGE);
  const seen = [];
  window.document.addEventListener('input', (e) => seen.push(e.target.value));
  window.document.addEventListener('click', () => seen.push('click'), true);
  assert.strictEqual(window.MercariMobilePage.fillDraft({ text: '可以，99元' }).ok, true);
  assert.strictEqual(window.document.querySelector('textarea').value, '可以，99元');
  assert.deepStrictEqual(seen, ['可以，99元']);
  assert.strictEqual(window.MercariMobilePage.fillDraft({}).ok, false);
  assert.strictEqual(page('<p>no dialog</p>').window.MercariMobilePage.fillDraft({ text: 'x' }).ok, false);
});

test('one pageReady message reaches MercariAndroidBridge, however often the scripts run', () => {
  const { messages, inject } = page(PAGE);
  inject();
  assert.strictEqual(messages.length, 1);
  assert.strictEqual(messages[0].method, 'pageReady');
  assert.deepStrictEqual(messages[0].payload, { url: 'https://review.portal.example/#/cases' });
  assert.ok(messages[0].id);
});
