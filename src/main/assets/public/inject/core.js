// Fill-only helpers: put a text into the dialog's draft box and fire input so the page's framework
// takes it. Semi-auto: nothing here clicks any button; 「马上留言」 and 「提交留言」 stay the
// operator's. Defined once per document.
(function () {
  if (window.MercariCore) return;

  function fillText(dialog, text) {
    var box = dialog.querySelector('textarea');
    if (!box) return false;
    box.value = text;
    box.dispatchEvent(new Event('input', { bubbles: true }));
    return true;
  }

  window.MercariCore = { fillText: fillText };
})();
