// window.MercariMobilePage, which the app's call() runs: parseCase() reads the open message dialog,
// fillDraft(payload) fills payload.text into its draft box and submits nothing. The first
// evaluation in a document posts one pageReady message.
(function () {
  if (window.MercariMobilePage) return;
  var parser = window.MercariParser;
  var core = window.MercariCore;
  var panel = window.MercariPanel;

  function fail(error) {
    panel.show('失败：' + error);
    return { ok: false, error: error };
  }

  window.MercariMobilePage = {
    parseCase: function () {
      var dialog = parser.openDialog();
      if (!dialog) return fail('没有打开的留言弹窗');
      var found = parser.readCase(dialog);
      panel.show('已读取：' + (found.title || found.text.slice(0, 20)));
      return { ok: true, title: found.title, text: found.text };
    },
    fillDraft: function (payload) {
      var text = payload && payload.text;
      if (typeof text !== 'string' || !text) return fail('没有要填写的文字');
      var dialog = parser.openDialog();
      if (!dialog) return fail('没有打开的留言弹窗');
      if (!core.fillText(dialog, text)) return fail('留言弹窗里没有输入框');
      panel.show('已填写草稿，请核对后自行提交');
      return { ok: true };
    }
  };

  window.MercariMobileBridge.post('pageReady', { url: location.href });
})();
