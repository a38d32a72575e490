// Stand-in for the V8 runtime, which is not rebuilt here: it holds the script's event loop and evaluates no JavaScript.
package org.lormerex.autojspro.v8

import eventloop.EventLoop

class PlutoJS(val eventLoop: EventLoop)
