// Injected by GCWebView into every page, right before it calls window.gcmobilesdk.startup(...).
// A page with a gcmobilesdk of its own keeps it. Otherwise each call that the app makes is handed
// on to the page as one DOM event, 'gcmobilesdk', whose detail holds the call's name and arguments.
(function () {
    if (window.gcmobilesdk) return;
    var sdk = {};
    ['startup', 'notifyCameraVisible', 'recordGCIPResults', 'setJpegData', 'setGciData',
        'updateDimensions', 'currentCameraInfo'].forEach(function (name) {
        sdk[name] = function () {
            window.dispatchEvent(new CustomEvent('gcmobilesdk',
                {detail: {call: name, args: Array.prototype.slice.call(arguments)}}));
        };
    });
    window.gcmobilesdk = sdk;
})();
