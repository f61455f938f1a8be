/*
 * Card runtime of the page: sessions, the card state, the job queue and the events the Android
 * bridge ("Android", JavascriptBridge) answers with. Plain ES5.
 *
 * The bridge is asynchronous: a crypto or storage call (Android.genKeyPair, Android.sign, ...)
 * returns nothing; its result arrives later as EntrustSC.triggerEventCallback(event, json).
 * Every card operation is therefore a job taking a continuation, and jobs run one at a time.
 */
var SCConstants = {
    CONNECTION_BLUETOOTH: "BLUETOOTH",
    CONNECTION_NFC: "NFC",
    DEFAULT_SESSION: "default",
    TOOLKIT_SESSION: "toolkit"
};

var EntrustSC = {
    fipsSupported: false,
    logLevel: "WARN",
    state: null,
    sessions: {},
    listeners: {},
    jobs: [],
    busy: false
};

EntrustSC.toHex = function (bytes) {
    var s = "";
    for (var i = 0; i < bytes.length; i++) {
        s += ((bytes[i] & 0xff) < 16 ? "0" : "") + (bytes[i] & 0xff).toString(16);
    }
    return s.toUpperCase();
};

EntrustSC.fromHex = function (hex) {
    var bytes = [];
    for (var i = 0; i + 1 < hex.length; i += 2) {
        bytes.push(parseInt(hex.substr(i, 2), 16));
    }
    return bytes;
};

EntrustSC.log = function (level, message) {
    if (level === "ERROR") {
        Android.logError(message);
    } else if (level === "WARN") {
        Android.logWarning(message);
    } else if (EntrustSC.logLevel === "INFO") {
        Android.logInfo(message);
    }
};

/** Waits for the next answer of the bridge to the given event, e.g. "SCCrypto:sign". */
EntrustSC.on = function (event, callback) {
    (EntrustSC.listeners[event] = EntrustSC.listeners[event] || []).push(callback);
};

/** Called by the bridge with the result of a call as a JSON string. */
EntrustSC.triggerEventCallback = function (event, json) {
    var queue = EntrustSC.listeners[event];
    if (!queue || queue.length === 0) {
        return;
    }
    var callback = queue.shift();
    callback(JSON.parse(json));
};

/** Calls Android.<method>(args...) and hands its answer to callback. */
EntrustSC.call = function (event, method, args, callback) {
    EntrustSC.on(event, callback);
    Android[method].apply(Android, args);
};

/** Runs job(done) after every job queued before it has called its done. */
EntrustSC.run = function (job) {
    EntrustSC.jobs.push(job);
    EntrustSC.next();
};

EntrustSC.next = function () {
    if (EntrustSC.busy || EntrustSC.jobs.length === 0) {
        return;
    }
    EntrustSC.busy = true;
    var job = EntrustSC.jobs.shift();
    var finished = false;
    var done = function () {
        if (!finished) {
            finished = true;
            EntrustSC.busy = false;
            EntrustSC.next();
        }
    };
    try {
        job(done);
    } catch (e) {
        EntrustSC.log("ERROR", "Card job failed: " + e);
        done();
    }
};

EntrustSC.getSession = function (name) {
    name = name || SCConstants.DEFAULT_SESSION;
    var session = EntrustSC.sessions[name];
    if (!session) {
        session = {name: name, entrustSC: {connectionType: null}};
        PIV.resetSession(session);
        EntrustSC.sessions[name] = session;
    }
    return session;
};

/** Writes the card state through the bridge; the card file keeps it. */
EntrustSC.saveState = function () {
    Android.saveState(JSON.stringify(EntrustSC.state));
};

/**
 * Takes the saved state (JSON text) and completes it for a new card: its management key is put
 * behind the bridge first. Calls Android.notifyComplete when the card is ready.
 */
EntrustSC.loadState = function (text) {
    EntrustSC.run(function (done) {
        var state = text ? JSON.parse(text) : {};
        EntrustSC.state = state;
        EntrustSC.sessions = {};
        if (state.mk) {
            Android.notifyComplete();
            done();
            return;
        }
        PIV.initState(state, function () {
            EntrustSC.saveState();
            Android.notifyComplete();
            done();
        });
    });
};

/** A command APDU (array of bytes) for the named session; the response goes to sendResponse. */
EntrustSC.transceive = function (apdu, sessionName) {
    var session = EntrustSC.getSession(sessionName);
    EntrustSC.run(function (done) {
        PIV.transceive(session, apdu, function (response) {
            Android.sendResponse(EntrustSC.toHex(response));
            done();
        });
    });
};

/** Ends the named session's card session: nothing selected, no PIN or key verified. */
EntrustSC.resetCard = function (sessionName) {
    var session = EntrustSC.getSession(sessionName);
    EntrustSC.run(function (done) {
        PIV.resetSession(session);
        Android.resetCardComplete("true");
        done();
    });
};

EntrustSC.pageLoaded = function () {
    Android.notifyComplete();
};
