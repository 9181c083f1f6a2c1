package com.velvedex.ncw.applet.tools.store;

/*synthetic*/
class RealTimeDynamicChoicePrompt$1
{

}
