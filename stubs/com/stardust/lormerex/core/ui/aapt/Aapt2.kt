// Stand-in for the app's wrapper of the runtime resource compiler (aapt2), which is not rebuilt here.
package com.stardust.lormerex.core.ui.aapt

class Aapt2
