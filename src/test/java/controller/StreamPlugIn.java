package controller;

import java.io.ByteArrayInputStream;

import controller.plugin.PlugInInterface;
import tasks.DIFContext;

/**
 * Test controller plug-in: answers the request with a stream.
 */
public class StreamPlugIn implements PlugInInterface {

	public void setContext(DIFContext context) {
		// Answers when the context is set; the text is ASCII, so the platform charset does not
		// change it.
		context.putInputStreamResponse(new ByteArrayInputStream("plug-in stream".getBytes()));
	}
}
