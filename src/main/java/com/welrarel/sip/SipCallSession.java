/*
 * Keeps the state of one SIP dialog, its Call-ID, From and remote tags, CSeq number and digest
 * challenge values, and drives its transactions. Outgoing flows call startTransaction, which
 * allows one transaction at a time and raises the CSeq, then replace the single Timer with a retry
 * task; those tasks read and update the package-private fields directly. Incoming messages go
 * through handleRequest or handleResponse, which check the dialog key before acting. onResponse,
 * the SipListener callback, maps status codes to a retry, a state change, or a warning or error on
 * the SipCallback.
 */
package com.welrarel.sip;

import android.widget.Toast;

import java.util.Timer;

public final class SipCallSession implements SipListener {
    private final int maxRetries = 4;
    private final int ackLimit = 10;
    /**
     * Period of the REGISTER, MESSAGE, 200 OK and ACK resends, and both the delay and the period
     * of the BYE resends.
     */
    private final int retryIntervalMs = 2000;
    /**
     * Period of the 180 Ringing resends scheduled by handleRequest.
     */
    private final int ringingIntervalMs = 10000;
    private final int byeIntervalMs = 5000;

    /**
     * The one retry timer; every scheduling path puts a new Timer here, and cancelTimer cancels
     * and nulls it.
     */
    Timer timer;
    String challengeAck;
    String pendingMessage;
    /**
     * Counter the running task advances; reset to 0 before the REGISTER, MESSAGE, 200 OK, ringing,
     * INVITE and ACK tasks are scheduled.
     */
    int retryCount;
    SipCallback listener;
    /**
     * Only one exists at a time: startTransaction refuses a second one unless it is a BYE, and
     * handleRequest sets one only when none is active.
     */
    SipTransaction transaction;
    SipSession media;
    String fromTag;
    String callId;
    /**
     * Raised by one on each startTransaction call; the ACK path lowers it again.
     */
    int cseqNumber;
    /**
     * Session kind, compared against "INVITE" and "REGISTER"; it also picks the timer thread's
     * name.
     */
    String method;
    /**
     * Raised by register and InviteStarter, and reset to 0 by a 200 OK to REGISTER.
     */
    int attemptCount;
    /**
     * Digest challenge values stored through the setters and passed to each request builder; a 200
     * to REGISTER clears nonce, realm, qop and opaque.
     */
    String authNonce;
    String authOpaque;
    /**
     * To-tag taken from responses to this session's method; onResponse nulls it on 401, 407 and a
     * 200 to REGISTER.
     */
    String remoteTag;
    String authQop;
    String authRealm;
    AuthenticationHandler.AuthType authType;
    String userName;
    SipEngine engine;
    /**
     * Always at least 30: the constructors use 3600 or 60, and setExpires clamps.
     */
    private int expiresSeconds;

    /**
     * Constructor for a dialog whose Call-ID and From tag are already known. A null or empty
     * remoteTag is replaced by a freshly generated tag, so remoteTag is never empty here. Expiry
     * starts at 3600 seconds.
     */
    public SipCallSession(SipEngine engine, String method, SipCallback cb, String userName, int cseq, String callId, String fromTag, String remoteTag) {
        this.engine = engine;
        this.media = engine.getMediaSession();
        this.callId = callId;
        this.fromTag = fromTag;
        this.cseqNumber = cseq;
        this.method = method;
        this.listener = cb;
        this.attemptCount = 0;
        if (com.welrarel.utils.ByteUtils.isEmpty(remoteTag)) {
            this.remoteTag = com.welrarel.utils.BufferConfig.generateTag();
        } else {
            this.remoteTag = remoteTag;
        }
        this.authNonce = null;
        this.authRealm = null;
        this.authQop = null;
        this.authOpaque = null;
        this.expiresSeconds = 3600;
        this.authType = null;
        this.userName = userName;

    }

    public final int getExpires() {
        return expiresSeconds;
    }

    /**
     * Constructor for a new dialog. callId uses the media session's local address and fromTag is
     * freshly generated. remoteTag stays null until a response supplies a to-tag. Expiry starts at
     * 60 seconds.
     */
    public SipCallSession(SipEngine engine, String method, SipCallback cb, String userName, int cseq) {
        this.engine = engine;
        this.media = engine.getMediaSession();
        this.callId = com.welrarel.utils.BufferConfig.createCallId(media.getLocalAddress());
        this.fromTag = com.welrarel.utils.BufferConfig.generateTag();
        this.cseqNumber = cseq;
        this.method = method;
        this.listener = cb;
        this.attemptCount = 0;
        this.remoteTag = null;
        this.authNonce = null;
        this.authRealm = null;
        this.authQop = null;
        this.authOpaque = null;
        this.expiresSeconds = 60;
        this.authType = null;
        this.userName = userName;
    }

    public final void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Starts a MESSAGE transaction and hands the body to a MessageRetryTask that sends it at once
     * and then every 2000 ms.
     */
    public final void sendMessage(String body, long messageId) throws Exception {
        // Throws before the timer or the body is touched if another transaction is active.
        this.startTransaction("MESSAGE");
        cancelTimer();
        retryCount = 0;
        if (transaction != null) {
            transaction.setMessageId(messageId);
        }
        // Must be set before scheduling, because the first tick runs at delay 0 and reads it.
        this.pendingMessage = body;
        this.timer = new Timer(method.equals("INVITE") ? "Invite thread" : "Register thread");
        this.timer.schedule(new MessageRetryTask(this), 0, retryIntervalMs);
    }

    /**
     * Starts a REGISTER transaction and a RegisterRetryTask that sends at once and then every 2000
     * ms.
     */
    public final void register() throws Exception {
        this.startTransaction("REGISTER");
        cancelTimer();
        retryCount = 0;
        this.timer = new Timer(method.equals("INVITE") ? "Invite thread" : "Register thread");
        this.timer.schedule(new RegisterRetryTask(this), 0, retryIntervalMs);
        ++this.attemptCount;
    }

    /**
     * Sends a single UNREGISTER with no retry timer and reports onError(method, 1) right after
     * sending, without waiting for a reply.
     */
    public final void unregister() throws Exception {
        this.startTransaction("UNREGISTER");
        this.cancelTimer();

        String request = media.getMessageBuilder().buildUnregister(this.userName, this.transaction.getBranch(),
                this.fromTag, this.remoteTag, this.cseqNumber, this.callId, this.authNonce, this.authType, this.authRealm,
                this.authQop, this.authOpaque);

        this.engine.sendMessage(request);
        listener.onError(method, 1);
    }

    /**
     * Timer.cancel stops future runs but lets a task already running finish, so tasks may call
     * this on their own timer; with no timer it only sets the field to null.
     */
    public final void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
        }

        this.timer = null;
    }

    /**
     * Returns at once; media startup and the INVITE run on a new InviteStarter thread.
     */
    public final void startInvite() {
        new InviteStarter(this).start();
    }

    /**
     * Sends the BYE at once, then ByeRetryTask resends it after 2000 ms and every 2000 ms after
     * that; only INVITE sessions may call it.
     */
    public final void sendBye() throws Exception {
        if (!method.equals("INVITE")) {
            throw new Exception("No call in progress");
        }

        // Replaces any active transaction, cancelling its timer, and takes the next CSeq number.
        this.startTransaction("BYE");

        String request = media.getMessageBuilder().buildBye(this.userName, this.transaction.getBranch(),
                this.fromTag, this.remoteTag, this.cseqNumber, this.callId, this.authNonce, this.authType, this.authRealm,
                this.authQop, this.authOpaque);

        this.engine.sendMessage(request);

        this.timer = new Timer(method.equals("INVITE") ? "Invite thread" : "Register thread");
        this.timer.schedule(new ByeRetryTask(this), retryIntervalMs, retryIntervalMs);
    }

    /**
     * Sends one BYE with no resends and reports onError(method, 1) at once; it passes remoteTag
     * before fromTag, the reverse of sendBye.
     */
    public final void endCall() throws Exception {
        if (!method.equals("INVITE")) {
            throw new Exception("No call in progress");
        }

        this.startTransaction("BYE");

        String request = media.getMessageBuilder().buildBye(this.userName, this.transaction.getBranch(),
                this.remoteTag, this.fromTag, this.cseqNumber, this.callId, this.authNonce, this.authType, this.authRealm,
                this.authQop, this.authOpaque);

        this.engine.sendMessage(request);
        listener.onError(method, 1);
    }

    /**
     * Stops the resends and the media, then sends a CANCEL and a BYE on the current transaction's
     * branch.
     */
    public final void terminateCall() throws Exception {
        if (!method.equals("INVITE")) {
            throw new Exception("No call in progress");
        }

        cancelTimer();
        media.stopEngine();

        // Any failure, including a null transaction, is swallowed, so the listener below is told
        // in every case.
        try {
            String cancel = media.getMessageBuilder().buildCancel(this.userName, this.transaction.getBranch(),
                    this.fromTag, this.remoteTag, this.cseqNumber, this.callId);

            this.engine.sendMessage(cancel);

            String request = media.getMessageBuilder().buildBye(this.userName, this.transaction.getBranch(),
                    this.fromTag, this.remoteTag, this.cseqNumber, this.callId, this.authNonce, this.authType, this.authRealm,
                    this.authQop, this.authOpaque);

            this.engine.sendMessage(request);
        } catch (Exception ex) {
            // ignored
        }

        listener.onError(method, 1);
    }

    /**
     * Stops the resends and the media and answers the given INVITE once with a 603 Decline copied
     * from its headers; the listener gets onError(method, 1) even if sending fails.
     */
    public final void declineCall(com.welrarel.utils.SipMessage call) throws Exception {
        if (!method.equals("INVITE")) {
            throw new Exception("No call in progress");
        }

        cancelTimer();
        media.stopEngine();

        try {
            media.getMessageBuilder();
            StringBuilder sb = new StringBuilder();
            sb.append("SIP/2.0 603 Decline").append("\r\n");
            sb.append("Via: " + call.getHeader("Via")).append("\r\n");
            sb.append("From: " + call.getHeader("From")).append("\r\n");

            if (com.welrarel.utils.ByteUtils.isEmpty(remoteTag)) {
                sb.append("To: " + call.getHeader("To")).append("\r\n");
            } else {
                sb.append("To: " + call.getHeader("To"))
                        .append(";tag=" + remoteTag).append("\r\n");
            }

            sb.append("Call-ID: " + call.getHeader("Call-ID")).append("\r\n");
            sb.append("CSeq: " + call.getHeader("CSeq")).append("\r\n");
            sb.append("Contact: " + call.getHeader("contact")).append("\r\n");
            sb.append("Content-Length: 0").append("\r\n").append("\r\n");

            this.engine.sendMessage(sb.toString());
        } catch (Exception ex) {
            // ignored
        }

        listener.onError(method, 1);
    }

    /**
     * RTP port -1 means media failed: reply 480 once, stop retries, report onError(method, 0) and
     * show a toast. Any other port starts the call and resends a 200 OK whose SDP offers that port
     * every 2000 ms until an ACK or five sends.
     */
    public final void acceptCall(com.welrarel.utils.SipMessage invite, int rtpPort) {
        if (rtpPort == -1) {
            try {
                media.getMessageBuilder();
                StringBuilder sb = new StringBuilder();
                sb.append("SIP/2.0 480 Temporarily Unavailable").append("\r\n");
                sb.append("Via: " + invite.getHeader("Via")).append("\r\n");
                sb.append("From: " + invite.getHeader("From")).append("\r\n");

                if (com.welrarel.utils.ByteUtils.isEmpty(remoteTag)) {
                    sb.append("To: " + invite.getHeader("To")).append("\r\n");
                } else {
                    sb.append("To: " + invite.getHeader("To"))
                            .append(";tag=" + remoteTag).append("\r\n");
                }

                sb.append("Call-ID: " + invite.getHeader("Call-ID")).append("\r\n");
                sb.append("CSeq: " + invite.getHeader("CSeq")).append("\r\n");
                sb.append("Content-Length: 0").append("\r\n").append("\r\n");
                this.engine.sendMessage(sb.toString());
            } catch (Exception ex) {
                // ignored
            }

            cancelTimer();
            listener.onError(method, 0);
            Toast.makeText(engine.getContext(), "Failed to initialized media",
                    Toast.LENGTH_SHORT).show();
        } else {
            media.startCall();
            cancelTimer();
            // ResponseRetryTask ends on this counter, not on a count of its own, so a leftover
            // value would cut the 200 OK resends short.
            retryCount = 0;

            this.timer = new Timer(method.equals("INVITE") ? "Invite thread" : "Register thread");
            this.timer.schedule(new ResponseRetryTask(this, invite, rtpPort), 0, retryIntervalMs);
        }
    }

    /**
     * The method parameter is the new transaction's method and hides the session field of the same
     * name. Only a BYE may replace an active transaction; anything else throws and leaves the
     * state unchanged. Each success raises cseqNumber by one, for example 4 becomes 5 for the new
     * request.
     */
    public final void startTransaction(String method) throws Exception {
        if (transaction != null) {
            if (!method.equals("BYE")) {
                throw new Exception("Already a transaction in progress - " + transaction.getMethod());
            }

            this.cancelTimer();
            this.clearTransaction();

            ++this.cseqNumber;
            this.transaction = new SipTransaction(engine, method, this, this);
        } else {
            ++this.cseqNumber;
            this.transaction = new SipTransaction(engine, method, this, this);
        }
    }

    /**
     * Also cancels the timer, so a task that calls this stops its own resends.
     */
    public final void clearTransaction() {
        cancelTimer();
        this.transaction = null;
    }

    /**
     * Despite the name, takes both responses and in-dialog requests: after the dialog check, BYE,
     * CANCEL and NOTIFY requests are answered here and responses go to the active transaction.
     */
    public final void handleResponse(com.welrarel.utils.SipMessage resp) throws Exception {
        String rtag = null;
        // Any message whose CSeq method is INVITE updates the builder's remote party from its
        // Contact user and IP.
        if (resp.getHeader("cseq-method").equals("INVITE")) {
            media.getMessageBuilder().setRemoteParty(resp.getHeader("Contact-user"), resp.getHeader("Contact-ip"));
        }

        // A response to this session's own method adopts its to-tag; otherwise remoteTag counts
        // only when both it and the message's to-tag are non-empty.
        if (resp.isResponse() && resp.getHeader("cseq-method").equals(method)) {
            this.remoteTag = resp.getHeader("to-tag");
            rtag = remoteTag;
        } else if (!com.welrarel.utils.ByteUtils.isEmpty(remoteTag) && !com.welrarel.utils.ByteUtils.isEmpty(resp.getHeader("to-tag"))) {
            rtag = remoteTag;
        }

        String dialog = resp.getDialogKey(remoteTag != null);
        // Requests are keyed callId:tag:fromTag and responses callId:fromTag:tag. Any mismatch
        // throws before the message is acted on.
        boolean test = resp.isRequest() ?
                dialog.equals(callId + ":" + (rtag == null ? "" : remoteTag) + ":" + fromTag) :
                dialog.equals(callId + ":" + fromTag + ":" + (rtag == null ? "" : remoteTag));

        // Example: with callId "c", fromTag "f" and remoteTag "r", a response with rtag set must
        // key as c:f:r; with rtag null it must key as c:f:.
        if (!test) {
            throw new Exception("Not the same dialog - " + method);
        }

        if (resp.isRequest()) {
            // A BYE from the peer ends the transaction and its timer, then gets a 200 OK echoing
            // its branch, tags and CSeq number; the session's own CSeq is the fallback if that
            // number does not parse.
            if (resp.getHeader("sip-msg").equals("BYE")) {
                cancelTimer();
                clearTransaction();
                cancelTimer();

                String branch = resp.getHeader("branch");
                int cseq = cseqNumber;

                try {
                    cseq = Integer.parseInt(resp.getHeader("cseq-number"));
                } catch (Exception ex) {
                    // ignored
                }

                String fromtag = resp.getHeader("from-tag");
                String totag = resp.getHeader("to-tag");

                String cancel = media.getMessageBuilder().buildOkResponse(this.userName,
                        resp.getHeader("sip-msg"), branch, fromtag, totag, cseq, callId);

                this.engine.sendMessage(cancel);
                listener.onError(method, 1);
            } else if (resp.getHeader("sip-msg").equals("CANCEL")) {
                cancelTimer();
                clearTransaction();
                cancelTimer();

                String branch = resp.getHeader("branch");
                int cseq = this.cseqNumber;

                try {
                    cseq = Integer.parseInt(resp.getHeader("cseq-number"));
                } catch (Exception ex) {
                    // ignored
                }

                String fromtag = resp.getHeader("from-tag");
                String totag = resp.getHeader("to-tag");

                String cancel = media.getMessageBuilder().buildOkResponse(this.userName, resp.getHeader("sip-msg"),
                        branch, fromtag, totag, cseq, callId);

                this.engine.sendMessage(cancel);
                listener.onError(method, 1);
            } else if (resp.getHeader("sip-msg").equals("NOTIFY")) {
                cancelTimer();
                clearTransaction();

                media.getMessageBuilder();
                StringBuilder sb = new StringBuilder();
                sb.append("SIP/2.0 200 OK").append("\r\n");
                sb.append("Via: " + resp.getHeader("Via")).append("\r\n");
                sb.append("From: " + resp.getHeader("From")).append("\r\n");

                if (com.welrarel.utils.ByteUtils.isEmpty(remoteTag)) {
                    sb.append("To: " + resp.getHeader("To")).append("\r\n");
                } else {
                    sb.append("To: " + resp.getHeader("To"))
                            .append(";tag=" + remoteTag).append("\r\n");
                }

                sb.append("Call-ID: " + resp.getHeader("Call-ID")).append("\r\n");
                sb.append("CSeq: " + resp.getHeader("CSeq")).append("\r\n");
                sb.append("Content-Length: 0").append("\r\n").append("\r\n");
                this.engine.sendMessage(sb.toString());
            }
        } else if (transaction != null) {
            try {
                // Any exception the transaction throws is dropped here.
                this.transaction.handleResponse(resp);
            } catch (Exception ex) {
                // ignored
            }
        } else {
            // A response that arrives with no active transaction is an error for the caller.
            throw new Exception("No transaction in progress in - " + method);
        }
    }

    /**
     * Checks a message against this dialog, with the tag order reversed from handleResponse:
     * requests must key as callId:fromTag:tag and responses as callId:tag:fromTag. The tag part is
     * remoteTag only when the message carries a non-empty to-tag; for example, from "c", "f" and
     * "r" a request with a to-tag must key as c:f:r, and one without as c:f:.
     */
    public final boolean isSameDialog(com.welrarel.utils.SipMessage resp) {
        String rtag = resp.getHeader("to-tag");
        String dialog = resp.getDialogKey(remoteTag != null);

        return resp.isRequest() ?
                dialog.equals(callId + ":" + fromTag + ":" + (com.welrarel.utils.ByteUtils.isEmpty(rtag) ? "" : remoteTag)) :
                dialog.equals(callId + ":" + (com.welrarel.utils.ByteUtils.isEmpty(rtag) ? "" : remoteTag) + ":" + fromTag);
    }

    /**
     * Dispatches an incoming request: a new INVITE opens a RINGING transaction on the INVITE's
     * branch, and later requests must pass isSameDialog or cause a throw.
     */
    public final void handleRequest(com.welrarel.utils.SipMessage resp) throws Exception {
        // An INVITE is taken here only while no transaction is active; one arriving during a
        // transaction goes through the dialog check like any other request.
        if (transaction == null && resp.getHeader("sip-msg").equals("INVITE")) {
            this.transaction = new SipTransaction(engine, "RINGING", this, this, resp.getHeader("branch"));
            cancelTimer();
            retryCount = 0;

            this.timer = new Timer(method.equals("INVITE") ? "Invite thread" : "Register thread");
            this.timer.schedule(new RingingTask(this, resp), 0, ringingIntervalMs);
        } else if (!isSameDialog(resp)) {
            throw new Exception("Not in the same dialog");
        } else if (resp.getHeader("sip-msg").equals("ACK")) {
            // An ACK stops whatever resend is running, such as the 200 OK resends of
            // ResponseRetryTask.
            cancelTimer();
        } else if (resp.getHeader("sip-msg").equals("CANCEL") || resp.getHeader("sip-msg").equals("BYE")) {
            // CANCEL and BYE end the transaction, get a hand-built 200 OK and report
            // onError(method, 1); other in-dialog requests are ignored.
            cancelTimer();
            clearTransaction();

            media.getMessageBuilder();
            StringBuilder sb = new StringBuilder();
            sb.append("SIP/2.0 200 OK").append("\r\n");
            sb.append("Via: " + resp.getHeader("Via")).append("\r\n");
            sb.append("From: " + resp.getHeader("From")).append("\r\n");

            if (com.welrarel.utils.ByteUtils.isEmpty(remoteTag)) {
                sb.append("To: " + resp.getHeader("To")).append("\r\n");
            } else {
                sb.append("To: " + resp.getHeader("To"))
                        .append(";tag=" + remoteTag).append("\r\n");
            }

            sb.append("Call-ID: " + resp.getHeader("Call-ID")).append("\r\n");
            sb.append("CSeq: " + resp.getHeader("CSeq")).append("\r\n");
            sb.append("Content-Length: 0").append("\r\n").append("\r\n");
            this.engine.sendMessage(sb.toString());
            listener.onError(method, 1);
        }
    }

    /**
     * Every code first stops the timer and drops the transaction, so the branches below start from
     * a clean state; a code that matches no branch, such as 0 from AckRetryTask, does nothing
     * more.
     */
    @Override
    public final void onResponse(int code, String m) {
        cancelTimer();
        clearTransaction();

        // On a 401 or 407 the to-tag is forgotten and REGISTER, INVITE or BYE is started again;
        // exceptions from the restart are dropped.
        if (code == 401 || code == 407) {
            remoteTag = null;

            if (code == 403) {
                authNonce = null;
                authRealm = null;
                authQop = null;
                authOpaque = null;
            }

            if (m.equals("REGISTER")) {
                try {
                    register();
                } catch (Exception ex) {
                    // ignored
                }
            } else if (m.equals("INVITE")) {
                try {
                    startInvite();
                } catch (Exception ex) {
                    // ignored
                }
            } else if (m.equals("BYE")) {
                try {
                    sendBye();
                } catch (Exception ex) {
                    // ignored
                }
            }
        } else if (code == 202 && m.equals("INVITE")) {
            cancelTimer();
        } else if (code == 200) {
            // A 200 to REGISTER resets attemptCount, reports REGISTERED unless a call is inviting,
            // ringing, connected or incoming, and clears the challenge values and the to-tag.
            if (m.equals("REGISTER")) {
                attemptCount = 0;
                if (!(engine.state == SipEngine.DialerState.STATE_INVITING ||
                        engine.state == SipEngine.DialerState.STATE_RINGING ||
                        engine.state == SipEngine.DialerState.STATE_CONNECTED ||
                        engine.state == SipEngine.DialerState.STATE_INCOMING)) {
                    listener.onStateChanged(SipEngine.DialerState.STATE_REGISTERED, 0);
                }

                this.authNonce = null;
                this.authRealm = null;
                this.authQop = null;
                this.authOpaque = null;
                this.remoteTag = null;
            }
            // On an INVITE session a 200 to BYE or CANCEL returns to REGISTERED and, below,
            // reports onError(method, 1).
            if (method.equals("INVITE") && (m.equals("BYE") || m.equals("CANCEL"))) {
                listener.onStateChanged(SipEngine.DialerState.STATE_REGISTERED, 0);
            }

            if ((method.equals("REGISTER") && m.equals("UNREGISTER")) ||
                    (method.equals("INVITE") && (m.equals("BYE") || m.equals("CANCEL")))) {
                listener.onError(method, 1);
            } else if (method.equals("INVITE") && m.equals("INVITE")) {
                // A 200 to INVITE starts the ACK; startTransaction succeeds because the
                // transaction was cleared above.
                authNonce = null;
                try {
                    this.startTransaction("ACK");
                    cancelTimer();
                    retryCount = 0;
                    // The ACK must carry the INVITE's CSeq number: if the INVITE went out as 5,
                    // startTransaction made it 6 and this puts it back to 5.
                    --cseqNumber;
                    timer = new Timer(method.equals("INVITE") ? "Invite thread" : "Register thread");
                    this.timer.schedule(new AckRetryTask(this), 0, retryIntervalMs);
                } catch (Exception ex) {
                    // ignored
                }
                listener.onStateChanged(SipEngine.DialerState.STATE_CONNECTED, 0);
                media.startCall();
            }
        } else if (code >= 400 && code < 500) {
            // For REGISTER, 403 and 404 set FORBIDDEN and are reported as 403; for other methods
            // the code is passed on unchanged.
            if (code == 403 || code == 404 || code == 407 || code == 401) {
                if (m.equals("REGISTER")) {
                    listener.onStateChanged(SipEngine.DialerState.STATE_FORBIDDEN, 0);
                    listener.onWarning(method, 403);
                } else {
                    listener.onWarning(method, code);
                }
            } else {
                listener.onWarning(method, code);
            }
        } else if (code >= 500 && code < 600) {
            listener.onWarning(method, code);
        } else if (code >= 600 && code < 700) {
            // A 603 to REGISTER also sets FORBIDDEN before the warning.
            if (code == 603 && m.equals("REGISTER")) {
                listener.onStateChanged(SipEngine.DialerState.STATE_FORBIDDEN, 0);
            }

            listener.onWarning(method, code);
        }
    }

    @Override
    public final void onTrying() {
        cancelTimer();
    }

    @Override
    public final void onRinging(int code) {
        cancelTimer();
        if (code == 180) {
            listener.onStateChanged(SipEngine.DialerState.STATE_RINGING, 0);
        }
    }

    public final String getCallId() {
        return this.callId;
    }

    public final String getFromTag() {
        return fromTag;
    }

    public final String getRemoteTag() {
        return remoteTag;
    }

    public final int getCseqNumber() {
        return cseqNumber;
    }

    public final void setAuthNonce(String authNonce) {
        this.authNonce = authNonce;
    }

    public final void setAuthRealm(String authRealm) {
        this.authRealm = authRealm;
    }

    public final void setAuthType(AuthenticationHandler.AuthType authType) {
        this.authType = authType;
    }

    public final String getUserName() {
        return this.userName;
    }

    public final void setAuthQop(String authQop) {
        this.authQop = authQop;
    }

    public final void setAuthOpaque(String authOpaque) {
        this.authOpaque = authOpaque;
    }

    /**
     * Clamps to at least 30 seconds: 10 becomes 30, and 120 stays 120.
     */
    public final void setExpires(int expires) {
        if (expires < 30) {
            expiresSeconds = 30;
        } else {
            expiresSeconds = expires;
        }
    }

    public final void setChallengeAck(String challengeAck) {
        this.challengeAck = challengeAck;
    }
}
