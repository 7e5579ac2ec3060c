package com.welrarel.androiddialer;

/**
 * Listener slot DialPad keeps for its key presses; DialPad only stores it, so it has no members.
 */
interface DtmfListener {
}
