/*
 * Runs a JMF sender that turns one live input locator into JPEG/RTP sessions, one for each rtp
 * key. main parses the options, starts a class server, sets the RMI codebase and builds the
 * RTPExport, whose constructor starts a LiveStreamService. startTransmitting takes a "key|session"
 * string, stores the key in a static field and starts a Transmitter thread. That thread builds a
 * processor on the shared input locator and connects its output to a data sink at the session
 * locator. The LiveStream constructor reports back through liveStreamStarted, which files the
 * stream under the stored key and releases the waiting caller. freeStream later stops and forgets
 * both the stream and its transmitter.
 */
package com.briberia.jmf;

import com.sun.jini.tool.ClassServer;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.PackageManager;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.StopAtTimeEvent;
import javax.media.control.TrackControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;

import allazo.media.protocol.live.LiveStream;
import allazo.media.protocol.live.LiveStreamService;

public class RTPExport implements Runnable
{
    /**
     * Input locator shared by every Transmitter; each one builds its own processor on it.
     */
    private MediaLocator inML;  		//thomcast frame buffer feed

    /**
     * Set only by the first constructor; static, so the last RTPExport built decides the value.
     */
    public static String thomcastServerIP;	//IP address of thomcast frame buffer server
    public static int    thomcastServerPortNumber; //port number of thomcast frame buffer server
    /**
     * Stays unset when the local host lookup in main fails.
     */
    public static String localIP;
    /**
     * Filled by liveStreamStarted and emptied by freeStream; Hashtable methods are synchronized,
     * so other threads can read it.
     */
    static Hashtable liveStreams = new Hashtable();	//live streams, keyed by rtp key
    /**
     * Filled in startTransmitting before the thread starts, so freeStream can always find a
     * transmitter whose stream is registered.
     */
    static Hashtable liveTransports = new Hashtable();	//transmitter threads, keyed by rtp key
    static LiveStreamService liveStreamService;
    static RTPExport instance;
    /**
     * True from the moment startTransmitting publishes a key until liveStreamStarted consumes it,
     * or until its transmitter ends without a stream.
     * Because wait releases the monitor, a second caller could otherwise enter startTransmitting
     * and overwrite rtpKey before the first stream registers.
     */
    static boolean waiting = false;
    /**
     * Key of the stream being created; liveStreamStarted reads it instead of receiving it as an
     * argument.
     */
    static String rtpKey;
    /**
     * Monitor only for the print loop in run.
     */
    static Object sync = new Object();
    static Object sunc2 = new Object();
    /**
     * Set by liveStreamStarted; the second wait loop in startTransmitting ends on it.
     */
    boolean transmitterCreated;
    public static boolean emulationMode=false;
    public static String directory;

    /**
     * A constructor that does initialisation 
     * @param inML MediaLocator of input stream from thomcast frame buffer server
     */
    RTPExport(MediaLocator inML, String thomcastServerIP, int thomcastServerPortNumber)
    {
    	emulationMode=false;
        // A static handle, so each new RTPExport replaces the one that LiveStream registers with.
        instance = this;
        this.inML = inML;
        RTPExport.thomcastServerIP = thomcastServerIP;
        RTPExport.thomcastServerPortNumber = thomcastServerPortNumber;
        // The service runs its set-up on its own thread, so the constructor returns without
        // waiting for it.
        liveStreamService = new LiveStreamService();
        liveStreamService.start();
    }
    RTPExport(MediaLocator inML, String directory)
    {
    	emulationMode=true;
    	RTPExport.directory = directory;
        instance = this;
        this.inML = inML;
        liveStreamService = new LiveStreamService();
        liveStreamService.start();
    }
    
    /**
     * Prints the current live streams every five seconds, forever
     */
    public void run()
    {
            try
            {
            	synchronized(sync)
            	{
	            	while (true)
	            	{
	            		System.out.println(liveStreams);
	            		// Nothing shown notifies sync, so each pass ends on the 5000 ms timeout;
	            		// an interrupt leaves the loop through the empty catch.
	            		sync.wait(5000);
	            	}
            	}
            }catch (Exception e)
            {
            }
    }
    
    
    public static void setThumbNail(String rtpKey, int ts, int pid)
    {
    	// An unknown key gives null here, so the next call throws NullPointerException.
    	LiveStream stream = (LiveStream)liveStreams.get(rtpKey);
    	stream.setThumbNail(ts,pid);
    }
    
    /**
     * Stops the stream, closes the data sink and the processor of its transmitter and forgets both
     * @param rtpKey key of the stream
     */
    public static void freeStream(String rtpKey)
    {
        LiveStream stream = (LiveStream)liveStreams.get(rtpKey);
        // Clearing active first ends the notifier loop at its next check; stop then clears
        // started, which ends the stream's push thread.
        stream.setActive(false);
        stream.stop();
        liveStreams.remove(rtpKey);
        Transmitter transmitter = (Transmitter)liveTransports.get(rtpKey);
        transmitter.thisProcessor.stop();
        // The sink exists only once the transmitter got that far.
        if (transmitter.dsink != null)
        	transmitter.dsink.close();
        transmitter.thisProcessor.close();
        liveTransports.remove(rtpKey);
    }
    
    public static RTPExport getInstance()
    {
    	return instance;
    }
    /**
     * A live stream was created. Register it under the current rtp key and release the waiting transmitter start.
     */
    public synchronized void liveStreamStarted(LiveStream stream)
    {
        // Must come before startNotifier, because the notifier loop runs only while isActive is
        // true.
        stream.setActive(true);
        liveStreamService.startNotifier(stream);
        // Uses the key that startTransmitting stored just before it started the transmitter.
        liveStreams.put(rtpKey, stream);
        waiting = false;
        transmitterCreated=true;
    }
    
    /**
     * Starts a transmitter for a "rtpKey|sessionAddress" string and waits until its stream is created
     */
    public synchronized void startTransmitting(String rtpKeyAndSessionAddress)
    {
    	try
    	{
            // The wait is timed at 100 ms and releases the monitor, so liveStreamStarted can run
            // meanwhile.
            while (waiting)
            {
            	this.wait(100);
            }
            transmitterCreated=false;
	    	int beginIndex = 0;
	    	// For "a|b" the key is "a" and the session is "b". Without a "|", indexOf returns -1
	    	// and substring throws; the catch below prints the exception.
	    	int endIndex = rtpKeyAndSessionAddress.indexOf("|");
	    	String rtpKey = rtpKeyAndSessionAddress.substring(beginIndex, endIndex);
	    	String sessionAddress = rtpKeyAndSessionAddress.substring(endIndex+1);
	    	// Published before waiting is set and before the thread starts, so liveStreamStarted
	    	// can read it.
	    	RTPExport.rtpKey = rtpKey;
	    	waiting = true;
	        Thread transmitter = new Transmitter(this,sessionAddress);
	    	liveTransports.put(rtpKey,transmitter);
	        transmitter.start();
            // Ends when liveStreamStarted sets the flag, or when the transmitter ends without a
            // stream; each 100 ms wait releases the monitor.
            while (!transmitterCreated && transmitter.isAlive())
            {
            	this.wait(100);
            }
            // The transmitter ended without a stream, so the next caller need not wait for it.
            if (!transmitterCreated)
            	waiting = false;
	        
    	}catch (Exception ee)
    	{
    		ee.printStackTrace();
    	}
        
    }
    
        
    /**
     * Sets the format of the RGB data feed and 
     * sends an RTP encoding of this feed to the receiver.
     */
    static class Transmitter extends Thread implements ControllerListener 
    {
        MediaLocator      outML;
        /**
         * Read by freeStream from another thread to stop and close the processor.
         */
        Processor 			thisProcessor;
		DataSink 			dsink;
        /**
         * Guards stateTransitionOK; controllerUpdate notifies on it and waitForState waits on it.
         */
        private Object waitSync  = new Object();
        /**
         * Becomes false on ResourceUnavailableEvent; after that waitForState returns false at
         * once, until a completion event sets it back.
         */
        private boolean stateTransitionOK = true;
        private final RTPExport owner;

        Transmitter(RTPExport owner,String sessionAddress) throws Exception
        {
        	this.owner  = owner;
           outML = new MediaLocator(sessionAddress);
        }
        
        public void run()
        {        
		try {
		    thisProcessor = Manager.createProcessor(owner.inML);
		    thisProcessor.addControllerListener(this);
		    // configure is asynchronous; the processor reports completion through
		    // controllerUpdate.
		    thisProcessor.configure();
		    if (!waitForState(thisProcessor, Processor.Configured)) return;
		    // JMF accepts the content descriptor and track formats only in the Configured state,
		    // so both calls come after the wait and before realize.
		    thisProcessor.setContentDescriptor(
		    	new ContentDescriptor(ContentDescriptor.RAW));
		    if (!setTrackFormats(thisProcessor)) return;
		    thisProcessor.realize();
		    if (!waitForState(thisProcessor, Processor.Realized))
				return;
		    // getDataOutput is available only after the processor reaches Realized.
		    dsink = Manager.createDataSink(thisProcessor.getDataOutput(), outML);
		    dsink.open();
		    // Each failed step returns early, so the sink starts only when every earlier step has
		    // succeeded.
		    thisProcessor.start();
		    dsink.start();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		}
        /**
         * Completion events and resource failure wake waitForState with the matching flag;
         * StopAtTimeEvent closes the controller; a media time change is ignored.
         */
        public void controllerUpdate(ControllerEvent ce)
        {
            if (ce instanceof ConfigureCompleteEvent ||
                ce instanceof RealizeCompleteEvent ||
                ce instanceof PrefetchCompleteEvent )
            {
                synchronized (waitSync)
                {
                    stateTransitionOK = true;
                    waitSync.notifyAll();
                }
            }
            else if (ce instanceof ResourceUnavailableEvent)
            {
                synchronized (waitSync)
                {
                    stateTransitionOK = false;
                    waitSync.notifyAll();
                }
            }
            else if (ce instanceof javax.media.MediaTimeSetEvent)
            {
            }
            else if (ce instanceof StopAtTimeEvent)
            {
                ce.getSourceController().close();
            }  
        }
        /**
         * Returns false when there are no tracks. The first disabled or formatless track stops the
         * loop, so later tracks keep their formats.
         */
        boolean setTrackFormats(Processor processor)
        {
            // set every track to JPEG/RTP; a disabled track or one without formats fails
            TrackControl [] trackControls = processor.getTrackControls();
            if ((trackControls == null) || (trackControls.length < 1))
            {
                return false;
            }
			// Mostly RTP formats
			int k;
          	for (k = 0; k < trackControls.length; k++)
            {
                if (!trackControls[k].isEnabled())
                {
                	trackControls[k].setEnabled(false);
                	return false;
                }
                Format [] supportedFormats = trackControls[k].getSupportedFormats();
                if (supportedFormats.length <= 0)
                {
                    // problem, disable the track as no format can be selected               
                	trackControls[k].setEnabled(false);
                	return false;
                }
                trackControls[k].setFormat(
                	new VideoFormat(VideoFormat.JPEG_RTP));
		    }
            return true;
        }
        /**
         * JMF state constants rise in order, so comparing with < waits until the processor reaches
         * or passes the target, for example Configured before Realized.
         */
        boolean waitForState(Processor processor, int state)
        {
            synchronized (waitSync)
            {
                try
                {
                    while ((processor.getState() < state) && stateTransitionOK)
                    {
                        // The wait has no timeout, so it relies on controllerUpdate to notify
                        // after each event.
                        waitSync.wait();
                    }
                }
                catch (Exception e)
                {
                }
            }
            return stateTransitionOK;
        }
    }
    
    /**
     * Entry point of the program.
     * args[0] is the locator of the feed from the thomcast frame buffer,
     * the following args are the options shown in the usage text.
     */
    public static void main(String[] args)
    {
    	//---------------------------------------------------------------------------------------------------------
    	String thomcastIP = "";
    	String localDirectory="c:\\icontrol\\ICONTROL_JARS";
    	String emulationDirectory=null;
        boolean localConnection = false;
        // The HTTP class server port; -port replaces it.
        int httpServerPort = 8082;
    	// Passed to the non-emulation constructor as the frame buffer server port.
    	int thomcastPiaPlusServerPort = 4012;

        ArrayList defaultJars=new ArrayList();
        defaultJars.add("icontrol.jar");
        
        MediaLocator inML = null;
        ArrayList jars=new ArrayList();

        //arg[0] should be name of clip.
        try
        {
            // Every Transmitter later reads the locator built from args[0].
            inML = new MediaLocator(args[0]);
        } catch (Exception mue)
        {
            System.out.println("Unable to create source stream from url: " + (args.length > 0 ? args[0] : ""));
            System.exit(0);
        }

        // Each option consumes the next argument through k++, and a later option overrides an
        // earlier one. For example "-emulation d -real h" leaves localConnection false. A trailing
        // option without a value makes args[k] throw ArrayIndexOutOfBoundsException.
        for (int k = 1; k < args.length; k++) {
	        if (args[k].equals("-emulation")) {
	        	localConnection = true; k++;
	        	emulationDirectory=args[k];
	        } else if (args[k].equals("-real")) {
	        	localConnection = false; k++;
	        	thomcastIP = args[k];
	           }
        	else
        	if (args[k].equals("-dir")) {
        		k++;
	        	localDirectory=args[k];
        	}
        	else
	        if (args[k].equals("-port")) {
        		k++;
	        	// A non-numeric port throws NumberFormatException, which is not caught here.
	        	httpServerPort=Integer.parseInt(args[k]);
        	}
        	else
	        if (args[k].equals("-jar")) {
        		k++;
	        	jars.add(args[k]);
        	}
        	else
        	{
        		// An unknown option prints the usage text and returns before any server or thread
        		// starts.
        		System.out.println("Usage: live: [-real <thomcastIP>] [-emulation <dir>] [-port <port>] [-dir <dir>] [-jar <jar1>] [-jar <jar2> ...]");
        		System.out.println(" -real <thomcastIP> : To specify the IP address of the thomcast server");
        		System.out.println(" -emulation <dir>   : To specify the IP address of the thomcast server");
        		System.out.println(" -port <port>       : To specify the port used for the HTTP server (default 8081)");
        		System.out.println(" -dir <dir>         : The directory to show on the HTTP server (default c:\\icontrol\\ICONTROL_JARS)");
        		System.out.println(" -jar <jar>         : To set the codebase of the program. (default icontrol.jar and icontrol-thomcastpiaplus-services-dl.jar)");
        		System.out.println("            You can specify several jars on the codebase, for example:");
        		System.out.println("            -jar icontrol.jar -jar icontrol-thomcastpiaplus-services-dl.jar");
	        	return;
        	}
        }

            try
            {
	        	// Serves localDirectory over HTTP so RMI clients can load the jars named in the
	        	// codebase.
	        	ClassServer cs = new ClassServer(httpServerPort, localDirectory, true, false);
				cs.start();
            } catch (IOException ioe)
            {
                // A busy port stops the program; the class server reports it as an IOException
                // caused by a BindException. Other I/O errors are printed and start-up goes on.
                if (ioe.getCause() instanceof BindException)
                {
                    System.out.println("The Port " + httpServerPort + " is already in use. Specify another port.");
                    return;
                }
                ioe.printStackTrace();
            }
        	
        	
            String localIP = "";
            try {
              localIP = java.net.InetAddress.getLocalHost().getHostAddress();
              RTPExport.localIP = localIP;
            } catch(java.net.UnknownHostException uhe) {
              // The fallback goes into the codebase URLs but not into RTPExport.localIP.
              localIP = "127.0.0.1";
            }
            ////////////////////////////////////////////////////////////////////////////////////////////
            //java.rmi.server.codebase must point to all the needed jars
            String codebase = "";
            if (jars.size()==0) //no -jar was written then set default value
            	jars=defaultJars;
            for (int k=0;k<jars.size();k++)
                codebase+="http://" + localIP + ":" + httpServerPort + "/" + jars.get(k) + " ";
            System.setProperty("java.rmi.server.codebase", codebase);
    
        //---------------------------------------------------------------------------------------------------------
        // JMF finds allazo.media.protocol.live.DataSource for the live: locator through this prefix.
        Vector protocolPrefixes = PackageManager.getProtocolPrefixList();
        protocolPrefixes.add("allazo");
        PackageManager.setProtocolPrefixList(protocolPrefixes);
        RTPExport packetConverter = null;
        // -emulation selects the directory constructor; otherwise the frame buffer server address
        // is used.
        if (localConnection)
        {
        	packetConverter = new RTPExport(inML, emulationDirectory);
        	
        }
        else
        {
	        packetConverter = new RTPExport(inML, thomcastIP, thomcastPiaPlusServerPort);
        }

        // Runs the five-second print loop; transmissions begin only when startTransmitting is
        // called.
        new Thread(packetConverter).start();
    }
}
