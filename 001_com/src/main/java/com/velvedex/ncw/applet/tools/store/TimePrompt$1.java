package com.velvedex.ncw.applet.tools.store;

/*synthetic*/
class TimePrompt$1
{

}
