package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringParamHandler
    extends BaseArgHandler
{
    private static final Logger LOG = LoggerFactory.getLogger( StringParamHandler.class );
    private String value;

    public StringParamHandler( Browser browser, ExecutorService exMain )
    {
        super( browser, exMain );
    }

    @Override
    public final HandlerResponse respond()
    {
        return AppController.getInstance().getSession().handleString( this.value, this.requestId );
    }


    @Override
    public final void readArgs( JsObject argsObj )
    {
        this.value = (String) argsObj.property( "3" ).get();
    }
}
