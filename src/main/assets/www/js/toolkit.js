/*
 * The toolkit calls of the SDK (JavaScriptCardChannel). Each runs on the "toolkit" session of
 * the PIV application and answers Android.sendToolkitResponse with a JSON text:
 *   {"success": true|false, "status": "9000"|SW, "triesRemaining": n (PIN calls),
 *    "challenge": hex (unblockPinChallenge), "signature": hex, "certificate": hex (authenticate)}
 * Unblock: the challenge is random, one block of the management key; the response is that block
 * encrypted (ECB) with the management key, as hex, the same proof GENERAL AUTHENTICATE asks.
 */
var SmartcardToolkit = {
    DIGEST_INFO: {
        "MD5": "3020300C06082A864886F70D020505000410",
        "SHA1": "3021300906052B0E03021A05000414",
        "SHA224": "302D300D06096086480165030402040500041C",
        "SHA256": "3031300D060960864801650304020105000420",
        "SHA384": "3041300D060960864801650304020205000430",
        "SHA512": "3051300D060960864801650304020305000440"
    }
};

SmartcardToolkit.session = function () {
    return EntrustSC.getSession(SCConstants.TOOLKIT_SESSION);
};

/** Runs job(session, answer) as a card job; answer(result) sends the result to the SDK. */
SmartcardToolkit.run = function (job) {
    EntrustSC.run(function (done) {
        job(SmartcardToolkit.session(), function (result) {
            Android.sendToolkitResponse(JSON.stringify(result));
            done();
        });
    });
};

SmartcardToolkit.status = function (response) {
    return EntrustSC.toHex(response.slice(response.length - 2));
};

/**
 * Sends an APDU to the toolkit session, selecting PIV first when it is not selected, and
 * collects a long response with GET RESPONSE.
 */
SmartcardToolkit.transmit = function (session, apdu, callback) {
    var data = [];
    var collect = function (response) {
        data = data.concat(response.slice(0, -2));
        if (response[response.length - 2] === 0x61) {
            PIV.transceive(session, [0x00, 0xc0, 0x00, 0x00, response[response.length - 1]], collect);
        } else {
            callback(data.concat(response.slice(-2)));
        }
    };
    var send = function () {
        PIV.transceive(session, apdu, collect);
    };
    if (session.selected) {
        send();
    } else {
        PIV.transceive(session, [0x00, 0xa4, 0x04, 0x00, 0x05].concat(PIV.AID.slice(0, 5)), send);
    }
};

SmartcardToolkit.pinResult = function (response) {
    var status = SmartcardToolkit.status(response);
    return {success: status === "9000", status: status, triesRemaining: EntrustSC.state.pinTries};
};

SmartcardToolkit.pinType = function (params, fallback) {
    var type = params.pinType === undefined ? fallback : params.pinType;
    return typeof type === "string" ? parseInt(type, 16) : type;
};

SmartcardToolkit.selectPIV = function () {
    SmartcardToolkit.run(function (session, answer) {
        var apdu = [0x00, 0xa4, 0x04, 0x00, PIV.AID.length].concat(PIV.AID).concat([0x00]);
        PIV.transceive(session, apdu, function (response) {
            var status = SmartcardToolkit.status(response);
            answer({success: status === "9000", status: status});
        });
    });
};

SmartcardToolkit.verifyPin = function (params) {
    SmartcardToolkit.run(function (session, answer) {
        var pin = PIV.padPin(params.pin);
        var apdu = [0x00, 0x20, 0x00, SmartcardToolkit.pinType(params, 0x80), pin.length].concat(pin);
        SmartcardToolkit.transmit(session, apdu, function (response) {
            answer(SmartcardToolkit.pinResult(response));
        });
    });
};

SmartcardToolkit.changePin = function (params) {
    SmartcardToolkit.run(function (session, answer) {
        var data = PIV.padPin(params.pin).concat(PIV.padPin(params.newPin));
        var apdu = [0x00, 0x24, 0x00, SmartcardToolkit.pinType(params, 0x80), data.length].concat(data);
        SmartcardToolkit.transmit(session, apdu, function (response) {
            answer(SmartcardToolkit.pinResult(response));
        });
    });
};

/** The pending challenge stays in the card state until a right response uses it. */
SmartcardToolkit.unblockPinChallenge = function () {
    SmartcardToolkit.run(function (session, answer) {
        var state = EntrustSC.state;
        if (state.uc) {
            answer({success: true, status: "9000", challenge: state.uc});
            return;
        }
        PIV.random(PIV.SYM[state.mk.alg].block, function (bytes) {
            state.uc = EntrustSC.toHex(bytes);
            PIV.save();
            answer({success: true, status: "9000", challenge: state.uc});
        });
    });
};

/** A wrong response costs a PUK try; a right one sets the new PIN and unblocks it. */
SmartcardToolkit.unblockPinResponse = function (params) {
    SmartcardToolkit.run(function (session, answer) {
        var state = EntrustSC.state;
        var pin = PIV.padPin(params.newPin);
        var fail = function (sw) {
            answer({success: false, status: EntrustSC.toHex(PIV.sw(sw)), triesRemaining: state.pinTries});
        };
        if (!state.uc || state.pukTries === 0) {
            fail(state.uc ? 0x6983 : 0x6985);
        } else if (!PIV.pinAllowed(pin, state.rules)) {
            fail(0x6a80);
        } else {
            PIV.encryptMk(state, EntrustSC.fromHex(state.uc), function (expected) {
                var given = String(params.response).replace(/\s/g, "").toUpperCase();
                if (given !== EntrustSC.toHex(expected)) {
                    state.pukTries--;
                    PIV.save();
                    fail(0x63c0 | state.pukTries);
                    return;
                }
                delete state.uc;
                state.pukTries = state.pukMax;
                PIV.setPin(state, pin);
                answer({success: true, status: "9000", triesRemaining: state.pinTries});
            });
        }
    });
};

SmartcardToolkit.setAuthenticatedPIN = function (params) {
    SmartcardToolkit.session().pinOk = !!params.isAuthenticated;
};

/** PKCS#1 v1.5 signature of a hash with the key params.keyReference, through GENERAL AUTHENTICATE. */
SmartcardToolkit.sign = function (session, hash, params, callback) {
    var key = EntrustSC.state.keys[EntrustSC.toHex([params.keyReference])];
    var prefix = SmartcardToolkit.DIGEST_INFO[String(params.hashAlg).replace("-", "").toUpperCase()];
    if (!key || !prefix) {
        callback({success: false, status: key ? "6A80" : "6A88"});
        return;
    }
    var digestInfo = EntrustSC.fromHex(prefix).concat(hash);
    var block = [0x00, 0x01];
    while (block.length < PIV.RSA_BITS[key.alg] / 8 - digestInfo.length - 1) {
        block.push(0xff);
    }
    block = block.concat([0x00]).concat(digestInfo);
    var data = PIV.tlv(0x7c, PIV.tlv(0x82, []).concat(PIV.tlv(0x81, block)));
    var apdu = [0x00, 0x87, key.alg, params.keyReference, 0x00, data.length >> 8, data.length & 0xff].concat(data);
    SmartcardToolkit.transmit(session, apdu, function (response) {
        var status = SmartcardToolkit.status(response);
        if (status !== "9000") {
            callback({success: false, status: status});
            return;
        }
        var signature = PIV.findTlv(PIV.parseTlvs(PIV.parseTlvs(response.slice(0, -2))[0].value), 0x82);
        callback({success: true, status: status, signature: EntrustSC.toHex(signature.value)});
    });
};

SmartcardToolkit.hashThenSign = function (text, isRaw, params) {
    SmartcardToolkit.run(function (session, answer) {
        EntrustSC.call("SCCrypto:hash", "hash", [params.hashAlg, text, isRaw], function (r) {
            if (!r.success) {
                answer({success: false, status: "6A80"});
                return;
            }
            SmartcardToolkit.sign(session, r.data, params, function (result) {
                var object = params.dataTag && result.success ? EntrustSC.state.objs[EntrustSC.toHex(params.dataTag)] : null;
                if (!isRaw || !object) {
                    answer(result);
                    return;
                }
                EntrustSC.call("SCStorage:getData", "getData", [object], function (d) {
                    var template = PIV.parseTlvs(PIV.parseTlvs(d.data)[0].value);
                    var cert = PIV.findTlv(template, 0x70);
                    result.certificate = cert ? EntrustSC.toHex(cert.value) : "";
                    answer(result);
                });
            });
        });
    });
};

/** Signs the hash of the challenge text with the key and returns the key's certificate too. */
SmartcardToolkit.authenticate = function (params) {
    SmartcardToolkit.hashThenSign(params.challenge, true, params);
};

SmartcardToolkit.signData = function (params) {
    SmartcardToolkit.hashThenSign(EntrustSC.toHex(params.data), false, params);
};

SmartcardToolkit.signHash = function (params) {
    SmartcardToolkit.run(function (session, answer) {
        SmartcardToolkit.sign(session, params.hash, params, answer);
    });
};

/** Loads another card's state into the page (the SDK switches credentials). */
SmartcardToolkit.loadIdentity = function (state) {
    EntrustSC.loadState(state);
};

/** The first load of a card's state; the page adds no cipher of its own (the card file has it). */
var JSDecryptor = {
    init: function (key, state, logLevel) {
        EntrustSC.logLevel = logLevel;
        EntrustSC.loadState(state);
    }
};
