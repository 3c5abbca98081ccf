// Reads the case from the open message dialog (the shown .el-dialog): its title and body text,
// without the draft box. Defined once per document.
(function () {
  if (window.MercariParser) return;

  function shown(el) {
    for (var e = el; e && e.nodeType === 1; e = e.parentElement) {
      if (window.getComputedStyle(e).display === 'none') return false;
    }
    return true;
  }

  function openDialog() {
    var dialogs = document.querySelectorAll('.el-dialog');
    for (var i = dialogs.length - 1; i >= 0; i--) {
      if (shown(dialogs[i])) return dialogs[i];
    }
    return null;
  }

  function readCase(dialog) {
    var title = dialog.querySelector('.el-dialog__title');
    var body = (dialog.querySelector('.el-dialog__body') || dialog).cloneNode(true);
    var drafts = body.querySelectorAll('textarea, .el-textarea');
    for (var i = 0; i < drafts.length; i++) drafts[i].remove();
    return {
      title: title ? title.textContent.trim() : '',
      text: body.textContent.replace(/\s+/g, ' ').trim()
    };
  }

  window.MercariParser = { openDialog: openDialog, readCase: readCase };
})();
