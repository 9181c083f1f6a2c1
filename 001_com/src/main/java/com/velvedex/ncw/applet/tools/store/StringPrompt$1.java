package com.velvedex.ncw.applet.tools.store;

/*synthetic*/
class StringPrompt$1
{

}
