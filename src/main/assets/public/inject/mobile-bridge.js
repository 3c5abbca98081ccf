// The page side of MercariAndroidBridge: post(method, payload) sends {id, method, payload} JSON to
// the app, with a fresh id. Defined once per document.
(function () {
  if (window.MercariMobileBridge) return;
  var seq = 0;

  function post(method, payload) {
    if (!window.MercariAndroidBridge) return null;
    var id = 'm' + Date.now().toString(36) + '-' + (++seq);
    window.MercariAndroidBridge.postMessage(JSON.stringify({
      id: id,
      method: method,
      payload: payload === undefined ? null : payload
    }));
    return id;
  }

  window.MercariMobileBridge = { post: post };
})();
