/*
 * The PIV card application (NIST SP 800-73-4) the page is. Keys and data objects live behind the
 * bridge, named by handles; the card state (EntrustSC.state) holds the rest:
 *   pin, puk        reference data as hex, 8 bytes padded with FF
 *   pinTries, pinMax, pukTries, pukMax
 *   mk              management key (9B): {alg, h}; it also answers the unblock challenge
 *   keys            key reference ("9A") -> {alg, h}
 *   objs            data object tag ("5FC105") -> handle of its 53 template
 *   rules           PIN rules: min, digits, lower, upper, special (REQUIRED|ALLOWED|NOT_ALLOWED), update
 *   fips            the credential needs a FIPS 140 runtime
 *   uc              the pending unblock challenge
 * Commands: SELECT, VERIFY, CHANGE REFERENCE DATA, RESET RETRY COUNTER, GENERATE ASYMMETRIC KEY
 * PAIR, PUT DATA, GET DATA, GENERAL AUTHENTICATE (9A, 9C, 9D, 9E, 9B), GET RESPONSE, command
 * chaining (CLA 10) and SET MANAGEMENT KEY (INS FF, P1P2 FFFF, data alg 9B len key).
 */
var PIV = {
    AID: [0xA0, 0x00, 0x00, 0x03, 0x08, 0x00, 0x00, 0x10, 0x00, 0x01, 0x00],
    DEFAULT_PIN: "313233343536FFFF",
    DEFAULT_PUK: "3132333435363738",
    DEFAULT_MK: "010203040506070801020304050607080102030405060708",
    RSA_BITS: {5: 3072, 6: 1024, 7: 2048},
    SYM: {3: {name: "DESede/ECB/NoPadding", block: 8, size: 24},
          8: {name: "AES/ECB/NoPadding", block: 16, size: 16},
          10: {name: "AES/ECB/NoPadding", block: 16, size: 24},
          12: {name: "AES/ECB/NoPadding", block: 16, size: 32}},
    PIN_KEYS: {"9A": true, "9C": true, "9D": true},
    PIN_OBJECTS: {"5FC103": true, "5FC108": true, "5FC109": true},
    OK: [0x90, 0x00]
};

PIV.initState = function (state, done) {
    state.pin = PIV.DEFAULT_PIN;
    state.puk = PIV.DEFAULT_PUK;
    state.pinTries = state.pinMax = 3;
    state.pukTries = state.pukMax = 3;
    state.keys = {};
    state.objs = {};
    state.rules = {min: 6, digits: "REQUIRED", lower: "NOT_ALLOWED", upper: "NOT_ALLOWED",
        special: "NOT_ALLOWED", update: true};
    state.fips = false;
    EntrustSC.call("SCCrypto:putSymmetricKey", "putSymmetricKey", [PIV.DEFAULT_MK], function (r) {
        state.mk = {alg: 3, h: r.handle};
        done();
    });
};

PIV.resetSession = function (session) {
    session.selected = false;
    session.pinOk = false;
    session.mkOk = false;
    session.witness = null;
    session.challenge = null;
    session.chain = null;
    session.pending = [];
};

PIV.sw = function (sw) {
    return [(sw >> 8) & 0xff, sw & 0xff];
};

/** Builds a BER-TLV element. */
PIV.tlv = function (tag, value) {
    var out = tag > 0xff ? [tag >> 8, tag & 0xff] : [tag];
    var n = value.length;
    if (n < 0x80) {
        out.push(n);
    } else if (n < 0x100) {
        out.push(0x81, n);
    } else {
        out.push(0x82, n >> 8, n & 0xff);
    }
    return out.concat(value);
};

/** Splits BER-TLV elements into [{tag, value}]; null if malformed. */
PIV.parseTlvs = function (bytes) {
    var list = [];
    var i = 0;
    while (i < bytes.length) {
        var tag = bytes[i++];
        if ((tag & 0x1f) === 0x1f) {
            do {
                tag = (tag << 8) | bytes[i];
            } while (bytes[i++] & 0x80);
        }
        var n = bytes[i++];
        if (n === 0x81) {
            n = bytes[i++];
        } else if (n === 0x82) {
            n = (bytes[i] << 8) | bytes[i + 1];
            i += 2;
        } else if (n > 0x82 || n === undefined) {
            return null;
        }
        if (i + n > bytes.length) {
            return null;
        }
        list.push({tag: tag, value: bytes.slice(i, i + n)});
        i += n;
    }
    return list;
};

PIV.findTlv = function (list, tag) {
    for (var i = 0; list && i < list.length; i++) {
        if (list[i].tag === tag) {
            return list[i];
        }
    }
    return null;
};

PIV.parseApdu = function (bytes) {
    if (bytes.length < 4) {
        return null;
    }
    var apdu = {cla: bytes[0], ins: bytes[1], p1: bytes[2], p2: bytes[3], data: [], le: 256};
    if (bytes.length > 5 && bytes[4] === 0) {
        var lc = (bytes[5] << 8) | bytes[6];
        if (bytes.length === 7) {
            apdu.le = lc || 65536;
        } else if (bytes.length >= 7 + lc) {
            apdu.data = bytes.slice(7, 7 + lc);
            apdu.le = bytes.length > 8 + lc ? ((bytes[7 + lc] << 8) | bytes[8 + lc]) || 65536 : 256;
        } else {
            return null;
        }
    } else if (bytes.length > 5) {
        if (bytes.length < 5 + bytes[4]) {
            return null;
        }
        apdu.data = bytes.slice(5, 5 + bytes[4]);
        apdu.le = bytes.length > 5 + bytes[4] ? bytes[5 + bytes[4]] || 256 : 256;
    }
    return apdu;
};

/**
 * Sends data with 9000; what does not fit the command's Le (at least 256 bytes) is announced by
 * 61xx and fetched by GET RESPONSE.
 */
PIV.respond = function (session, data, reply) {
    var size = Math.max(session.le, 256);
    session.pending = data.slice(size);
    var part = data.slice(0, size);
    var left = session.pending.length;
    reply(part.concat(left === 0 ? PIV.OK : [0x61, left > 0xff ? 0 : left]));
};

PIV.save = function () {
    EntrustSC.saveState();
};

PIV.transceive = function (session, bytes, reply) {
    var apdu = PIV.parseApdu(bytes);
    if (!apdu) {
        reply(PIV.sw(0x6700));
        return;
    }
    if ((apdu.cla & 0xef) !== 0) {
        reply(PIV.sw(0x6e00));
        return;
    }
    if (apdu.ins !== 0xc0) {
        session.pending = [];
    }
    session.le = apdu.le;
    if (apdu.cla & 0x10) {
        if (session.chain && session.chain.ins !== apdu.ins) {
            session.chain = null;
            reply(PIV.sw(0x6883));
            return;
        }
        session.chain = session.chain || {ins: apdu.ins, data: []};
        session.chain.data = session.chain.data.concat(apdu.data);
        reply(PIV.OK);
        return;
    }
    if (session.chain) {
        var chained = session.chain;
        session.chain = null;
        if (chained.ins !== apdu.ins) {
            reply(PIV.sw(0x6883));
            return;
        }
        apdu.data = chained.data.concat(apdu.data);
    }
    if (apdu.ins === 0xa4) {
        PIV.select(session, apdu, reply);
        return;
    }
    if (!session.selected) {
        reply(PIV.sw(0x6d00));
        return;
    }
    if (EntrustSC.state.fips && !EntrustSC.fipsSupported) {
        reply(PIV.sw(0x6985));
        return;
    }
    var handler = PIV.commands[apdu.ins];
    if (!handler) {
        reply(PIV.sw(0x6d00));
        return;
    }
    handler(session, apdu, reply, EntrustSC.state);
};

PIV.select = function (session, apdu, reply) {
    var aid = apdu.data;
    var match = aid.length >= 5 && aid.length <= PIV.AID.length && apdu.p1 === 0x04;
    for (var i = 0; match && i < aid.length; i++) {
        match = aid[i] === PIV.AID[i];
    }
    if (!match) {
        PIV.resetSession(session);
        reply(PIV.sw(0x6a82));
        return;
    }
    if (!session.selected) {
        PIV.resetSession(session);
        session.selected = true;
    }
    var algorithms = [];
    var ids = [3, 8, 10, 12, 6, 7, 5];
    for (var j = 0; j < ids.length; j++) {
        algorithms = algorithms.concat(PIV.tlv(0x80, [ids[j]]));
    }
    algorithms = algorithms.concat(PIV.tlv(0x06, [0]));
    var template = PIV.tlv(0x4f, PIV.AID.slice(5))
        .concat(PIV.tlv(0x79, PIV.tlv(0x4f, PIV.AID.slice(0, 5))))
        .concat(PIV.tlv(0xac, algorithms));
    PIV.respond(session, PIV.tlv(0x61, template), reply);
};

/** The 8-byte reference data of a PIN or PUK given as text. */
PIV.padPin = function (text) {
    var bytes = [];
    for (var i = 0; i < text.length; i++) {
        bytes.push(text.charCodeAt(i) & 0xff);
    }
    while (bytes.length < 8) {
        bytes.push(0xff);
    }
    return bytes;
};

/** Whether new PIN reference data keeps the card's PIN rules. */
PIV.pinAllowed = function (bytes, rules) {
    var text = "";
    for (var i = 0; i < bytes.length && bytes[i] !== 0xff; i++) {
        text += String.fromCharCode(bytes[i]);
    }
    for (var j = text.length; j < bytes.length; j++) {
        if (bytes[j] !== 0xff) {
            return false;
        }
    }
    var classes = {digits: /[0-9]/, lower: /[a-z]/, upper: /[A-Z]/, special: /[ -\/:-@\[-`{-~]/};
    for (var name in classes) {
        var has = classes[name].test(text);
        if ((rules[name] === "REQUIRED" && !has) || (rules[name] === "NOT_ALLOWED" && has)) {
            return false;
        }
    }
    return bytes.length === 8 && text.length >= rules.min && text.length <= 8;
};

/** Checks reference data against the PIN (0x80, also the global PIN 0x00) or the PUK (0x81). */
PIV.checkReference = function (state, ref, value) {
    var key = ref === 0x81 ? "puk" : "pin";
    var tries = key + "Tries";
    if (state[tries] === 0) {
        return 0x6983;
    }
    if (EntrustSC.toHex(value) !== state[key]) {
        state[tries]--;
        PIV.save();
        return 0x63c0 | state[tries];
    }
    state[tries] = state[key + "Max"];
    return 0x9000;
};

PIV.commands = {};

/** VERIFY: data checks the PIN; no data asks its status; P1 FF forgets the verification. */
PIV.commands[0x20] = function (session, apdu, reply, state) {
    if ((apdu.p2 !== 0x80 && apdu.p2 !== 0x00) || (apdu.p1 !== 0x00 && apdu.p1 !== 0xff)) {
        reply(PIV.sw(0x6a86));
    } else if (apdu.p1 === 0xff) {
        session.pinOk = false;
        reply(PIV.OK);
    } else if (apdu.data.length === 0) {
        reply(PIV.sw(state.pinTries === 0 ? 0x6983 : session.pinOk ? 0x9000 : 0x63c0 | state.pinTries));
    } else if (apdu.data.length !== 8) {
        reply(PIV.sw(0x6a80));
    } else {
        var sw = PIV.checkReference(state, 0x80, apdu.data);
        session.pinOk = sw === 0x9000;
        if (session.pinOk) {
            PIV.save();
        }
        reply(PIV.sw(sw));
    }
};

/** CHANGE REFERENCE DATA of the PIN (80) or the PUK (81): old value then new value. */
PIV.commands[0x24] = function (session, apdu, reply, state) {
    var ref = apdu.p2;
    if (apdu.p1 !== 0 || (ref !== 0x80 && ref !== 0x81 && ref !== 0x00)) {
        reply(PIV.sw(0x6a86));
        return;
    }
    if (apdu.data.length !== 16) {
        reply(PIV.sw(0x6a80));
        return;
    }
    var value = apdu.data.slice(8);
    if (ref !== 0x81 && !(state.rules.update && PIV.pinAllowed(value, state.rules))) {
        reply(PIV.sw(0x6a80));
        return;
    }
    var sw = PIV.checkReference(state, ref, apdu.data.slice(0, 8));
    if (sw === 0x9000) {
        state[ref === 0x81 ? "puk" : "pin"] = EntrustSC.toHex(value);
        session.pinOk = session.pinOk || ref !== 0x81;
        PIV.save();
    }
    reply(PIV.sw(sw));
};

/** RESET RETRY COUNTER: the PUK then the new PIN. */
PIV.commands[0x2c] = function (session, apdu, reply, state) {
    if (apdu.p1 !== 0 || apdu.p2 !== 0x80) {
        reply(PIV.sw(0x6a86));
        return;
    }
    var pin = apdu.data.slice(8);
    if (apdu.data.length !== 16 || !PIV.pinAllowed(pin, state.rules)) {
        reply(PIV.sw(0x6a80));
        return;
    }
    var sw = PIV.checkReference(state, 0x81, apdu.data.slice(0, 8));
    if (sw === 0x9000) {
        PIV.setPin(state, pin);
    }
    reply(PIV.sw(sw));
};

PIV.setPin = function (state, pin) {
    state.pin = EntrustSC.toHex(pin);
    state.pinTries = state.pinMax;
    PIV.save();
};

/** GENERATE ASYMMETRIC KEY PAIR: RSA in the slot P2, the public key in 7F49. */
PIV.commands[0x47] = function (session, apdu, reply, state) {
    var ref = EntrustSC.toHex([apdu.p2]);
    var control = PIV.parseTlvs(apdu.data);
    var template = control && PIV.findTlv(control, 0xac);
    var alg = template && PIV.findTlv(PIV.parseTlvs(template.value), 0x80);
    if (!session.mkOk) {
        reply(PIV.sw(0x6982));
    } else if (apdu.p1 !== 0 || !(ref === "9E" || PIV.PIN_KEYS[ref])) {
        reply(PIV.sw(0x6a86));
    } else if (!alg || !PIV.RSA_BITS[alg.value[0]]) {
        reply(PIV.sw(0x6a80));
    } else {
        var args = ["RSA", PIV.RSA_BITS[alg.value[0]], "010001"];
        EntrustSC.call("SCCrypto:genKeyPair", "genKeyPair", args, function (r) {
            var old = state.keys[ref];
            if (old) {
                Android.removeKeyPair(old.h);
            }
            state.keys[ref] = {alg: alg.value[0], h: r.handle};
            PIV.save();
            var modulus = r.modulus;
            while (modulus[0] === 0) {
                modulus = modulus.slice(1);
            }
            var key = PIV.tlv(0x81, modulus).concat(PIV.tlv(0x82, r.exponent));
            PIV.respond(session, PIV.tlv(0x7f49, key), reply);
        });
    }
};

PIV.objectTag = function (data) {
    var tlvs = PIV.parseTlvs(data);
    var tag = tlvs && tlvs.length > 0 && tlvs[0].tag === 0x5c ? tlvs[0].value : null;
    return tag && tag.length > 0 && tag.length <= 3 ? EntrustSC.toHex(tag) : null;
};

/** PUT DATA: 5C tag then the object (53 template, 7E, 7F61); an empty object removes it. */
PIV.commands[0xdb] = function (session, apdu, reply, state) {
    var tlvs = PIV.parseTlvs(apdu.data);
    var tag = PIV.objectTag(apdu.data);
    if (!session.mkOk) {
        reply(PIV.sw(0x6982));
    } else if (apdu.p1 !== 0x3f || apdu.p2 !== 0xff) {
        reply(PIV.sw(0x6a86));
    } else if (!tag || tlvs.length !== 2) {
        reply(PIV.sw(0x6a80));
    } else {
        var object = PIV.tlv(tlvs[1].tag, tlvs[1].value);
        var store = function (handle) {
            if (state.objs[tag]) {
                Android.removeData(state.objs[tag]);
            }
            if (handle) {
                state.objs[tag] = handle;
            } else {
                delete state.objs[tag];
            }
            PIV.save();
            reply(PIV.OK);
        };
        if (tlvs[1].value.length === 0) {
            store(null);
        } else {
            EntrustSC.call("SCStorage:putData", "putData", [EntrustSC.toHex(object)], function (r) {
                store(r.handle);
            });
        }
    }
};

/** GET DATA: 5C tag; the discovery object 7E answers even when none was put. */
PIV.commands[0xcb] = function (session, apdu, reply, state) {
    var tag = PIV.objectTag(apdu.data);
    if (apdu.p1 !== 0x3f || apdu.p2 !== 0xff) {
        reply(PIV.sw(0x6a86));
    } else if (!tag) {
        reply(PIV.sw(0x6a80));
    } else if (PIV.PIN_OBJECTS[tag] && !session.pinOk) {
        reply(PIV.sw(0x6982));
    } else if (state.objs[tag]) {
        EntrustSC.call("SCStorage:getData", "getData", [state.objs[tag]], function (r) {
            PIV.respond(session, r.data, reply);
        });
    } else if (tag === "7E") {
        var discovery = PIV.tlv(0x4f, PIV.AID).concat(PIV.tlv(0x5f2f, [0x40, 0x00]));
        PIV.respond(session, PIV.tlv(0x7e, discovery), reply);
    } else {
        reply(PIV.sw(0x6a82));
    }
};

/** GET RESPONSE: the next part of a long response. */
PIV.commands[0xc0] = function (session, apdu, reply) {
    if (session.pending.length === 0) {
        reply(PIV.sw(0x6985));
    } else {
        PIV.respond(session, session.pending, reply);
    }
};

/** Encrypts with the management key: ECB of one block. */
PIV.encryptMk = function (state, bytes, callback) {
    var args = [state.mk.h, PIV.SYM[state.mk.alg].name, EntrustSC.toHex(bytes)];
    EntrustSC.call("SCCrypto:encrypt", "encrypt", args, function (r) {
        callback(r.success ? r.data : []);
    });
};

PIV.random = function (size, callback) {
    EntrustSC.call("SCCrypto:randomBytes", "randomBytes", [size], function (r) {
        callback(r.data);
    });
};

/** GENERAL AUTHENTICATE: 7C template with 80 witness, 81 challenge, 82 response. */
PIV.commands[0x87] = function (session, apdu, reply, state) {
    var outer = PIV.parseTlvs(apdu.data);
    var template = outer && outer.length === 1 && outer[0].tag === 0x7c ? PIV.parseTlvs(outer[0].value) : null;
    if (!template) {
        reply(PIV.sw(0x6a80));
    } else if (apdu.p2 === 0x9b) {
        PIV.authenticateMk(session, apdu, template, reply, state);
    } else {
        PIV.privateKeyOperation(session, apdu, template, reply, state);
    }
};

PIV.authenticateMk = function (session, apdu, template, reply, state) {
    var witness = PIV.findTlv(template, 0x80);
    var challenge = PIV.findTlv(template, 0x81);
    var response = PIV.findTlv(template, 0x82);
    var block = PIV.SYM[state.mk.alg].block;
    var answer = function (tag, bytes) {
        PIV.respond(session, PIV.tlv(0x7c, PIV.tlv(tag, bytes)), reply);
    };
    if (apdu.p1 !== state.mk.alg) {
        reply(PIV.sw(0x6a86));
    } else if (witness && witness.value.length === 0) {
        PIV.random(block, function (bytes) {
            session.witness = EntrustSC.toHex(bytes);
            PIV.encryptMk(state, bytes, function (encrypted) {
                answer(0x80, encrypted);
            });
        });
    } else if (witness) {
        var expected = session.witness;
        session.witness = null;
        session.mkOk = expected !== null && EntrustSC.toHex(witness.value) === expected;
        if (!session.mkOk) {
            reply(PIV.sw(0x6982));
        } else if (challenge && challenge.value.length === block) {
            PIV.encryptMk(state, challenge.value, function (encrypted) {
                answer(0x82, encrypted);
            });
        } else {
            reply(PIV.OK);
        }
    } else if (challenge && challenge.value.length === 0) {
        PIV.random(block, function (bytes) {
            session.challenge = bytes;
            answer(0x81, bytes);
        });
    } else if (response && session.challenge) {
        var sent = session.challenge;
        session.challenge = null;
        PIV.encryptMk(state, sent, function (encrypted) {
            session.mkOk = EntrustSC.toHex(encrypted) === EntrustSC.toHex(response.value);
            reply(session.mkOk ? PIV.OK : PIV.sw(0x6982));
        });
    } else {
        reply(PIV.sw(0x6a80));
    }
};

/** Signs (or deciphers) 81 with the private key of the slot: the raw RSA operation. */
PIV.privateKeyOperation = function (session, apdu, template, reply, state) {
    var ref = EntrustSC.toHex([apdu.p2]);
    var key = state.keys[ref];
    var data = PIV.findTlv(template, 0x81);
    var response = PIV.findTlv(template, 0x82);
    if (!key) {
        reply(PIV.sw(0x6a88));
    } else if (apdu.p1 !== key.alg) {
        reply(PIV.sw(0x6a86));
    } else if (!data || !response || response.value.length !== 0 || data.value.length !== PIV.RSA_BITS[key.alg] / 8) {
        reply(PIV.sw(0x6a80));
    } else if (PIV.PIN_KEYS[ref] && !session.pinOk) {
        reply(PIV.sw(0x6982));
    } else {
        var args = [key.h, "RSA/ECB/NoPadding", EntrustSC.toHex(data.value)];
        EntrustSC.call("SCCrypto:sign", "sign", args, function (r) {
            PIV.respond(session, PIV.tlv(0x7c, PIV.tlv(0x82, r.data)), reply);
        });
    }
};

/** SET MANAGEMENT KEY (as common PIV cards have it): data is algorithm, 9B, length, key. */
PIV.commands[0xff] = function (session, apdu, reply, state) {
    var data = apdu.data;
    var sym = PIV.SYM[data[0]];
    if (!session.mkOk) {
        reply(PIV.sw(0x6982));
    } else if (apdu.p1 !== 0xff || apdu.p2 !== 0xff) {
        reply(PIV.sw(0x6a86));
    } else if (!sym || data[1] !== 0x9b || data[2] !== sym.size || data.length !== 3 + sym.size) {
        reply(PIV.sw(0x6a80));
    } else {
        var hex = EntrustSC.toHex(data.slice(3));
        EntrustSC.call("SCCrypto:putSymmetricKey", "putSymmetricKey", [hex], function (r) {
            Android.removeSymmetricKey(state.mk.h);
            state.mk = {alg: data[0], h: r.handle};
            delete state.uc;
            PIV.save();
            reply(PIV.OK);
        });
    }
};
