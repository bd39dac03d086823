// The sample applet's service: keeps the bridge's callbacks and tells the SDK it is ready with
// its app config.
var appConfig = {
  pages: ["pages/index/index", "pages/detail/detail"],
  window: { navigationBarTitleText: "Demo" }
};
var callbacks = {};
var nextCallbackId = 1;
var ServiceJSBridge = {
  invoke: function (event, params, callback) {
    var id = nextCallbackId++;
    callbacks[id] = callback;
    var result = FinChatJSCore.invokeHandler(event, JSON.stringify(params || {}), id);
    if (result) {
      delete callbacks[id];
      callback && callback(JSON.parse(result));
    }
  },
  invokeCallbackHandler: function (id, result) {
    var callback = callbacks[id];
    delete callbacks[id];
    callback && callback(result);
  },
  subscribeHandler: function (event, data, viewId) {
    if (event === "onAppRoute") {
      ServiceJSBridge.invoke("setStorage", { key: "lastPage", data: data.path });
    }
  }
};
FinChatJSCore.publishHandler("custom_event_serviceReady", JSON.stringify(appConfig), "[]");
