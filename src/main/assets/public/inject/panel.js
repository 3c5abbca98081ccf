// The page-side panel: one small fixed note that shows the last result. Defined once per document.
(function () {
  if (window.MercariPanel) return;
  var ID = 'ma-mobile-panel';

  function show(text) {
    var note = document.getElementById(ID);
    if (!note) {
      note = document.createElement('div');
      note.id = ID;
      note.style.cssText = 'position:fixed;top:4px;right:4px;z-index:99999;max-width:60%;'
        + 'padding:4px 8px;border-radius:4px;font-size:12px;background:#0F172A;color:#E2E8F0;'
        + 'pointer-events:none';
      document.body.appendChild(note);
    }
    note.textContent = text;
  }

  window.MercariPanel = { show: show };
})();
