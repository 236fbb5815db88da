/*
 * Offers a JMF push buffer stream whose frames are one JPEG thumbnail of 96x64 pixels. updateData
 * centres, crops or pads a raw frame of 3 bytes per pixel into img through prepare, JPEG-encodes
 * img into dest and keeps the bytes in data. read hands a copy of the latest data to JMF, stamping
 * each copy with a rising sequence number and time. Once start(true) is called, a thread calls the
 * transfer handler once a second. The constructor registers the stream with the current RTPExport
 * and encodes a first image, so read has data at once. TS and PID select which feed the service's
 * notifier copies in.
 */
package allazo.media.protocol.live;

import com.briberia.jmf.RTPExport;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.RenderableImageOp;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.media.Buffer;
import javax.media.Control;
import javax.media.Format;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferStream;

/**
 * A push buffer stream that delivers a JPEG thumbnail of a live feed.
 */
public class LiveStream implements PushBufferStream, Runnable {

    protected ContentDescriptor cd = new ContentDescriptor(ContentDescriptor.RAW);
    protected int maxDataLength;
    /**
     * Latest encoded JPEG; updateData replaces the whole array and never edits it in place.
     */
    protected byte[] data;
	protected byte[] initialData;
    protected Dimension size;
    protected VideoFormat jpegFormat;
    protected boolean started;
    protected Thread thread;
    /**
     * One frame per second; used in the format and in the timestamps written by read.
     */
    protected float frameRate = 1f;
    protected BufferTransferHandler transferHandler;
    protected Control [] controls = new Control[0];
    
    BufferedImage img;
    ByteArrayOutputStream dest;
    JPEGImageEncoder encoder ;
    RenderableImageOp renderer; 
    Image imageToSend;
    Object waiterForUpdate = new Object();
    /**
     * Set by updateData; read waits until it is true.
     */
    boolean firstUpdate = false;
    static final int WIDTH=96;
    static final int HEIGHT=64;
    /**
     * Indexed [ts][pid] with ts in 0..3 and pid in 0..15; larger indices throw
     * ArrayIndexOutOfBoundsException.
     */
    int[][] activeStreams = new int[4][16];
    /**
     * Set through setThumbNail; the notifier reads them to pick the slot it copies.
     */
    int TS,PID;
    boolean active = false;

    private int getRGB(final int R, final int G, final int B) {
    	// Packs three channel values into 0xRRGGBB for setRGB. prepare passes (b,g,r), so the
    	// first byte of each source pixel becomes blue: the source is read as B, G, R.
    	return ((R << 16) ) | ((G << 8) ) | ((B << 0));
    }


	// Copy the centre of the captured frame into the thumbnail image, padding with black where the frame is smaller
	void prepare(byte[] data, int originalWidth, int originalHeight)
	{

		int picWidth = WIDTH;
		int picHeight = HEIGHT;
		// Negative when the source is smaller than the thumbnail. For a 720x576 source, dx =
		// (720-96)/2 = 312 and dy = (576-64)/2 = 256.
		int dx = (originalWidth - picWidth)/2;
		int dy = (originalHeight - picHeight)/2;

		int r,g,b;
		int idx=0;
		int i,j;

		// A dx or dy of exactly 0 takes the crop side; a 96x64 source gives dx = dy = 0 and is
		// copied whole.
		if (dy >= 0 && dx >= 0)
		{ // extract aperture patterns
			// Skips dy source rows, then per row skips dx pixels on each side around 96 used
			// pixels. For a 720-wide source that is (312+96+312)*3 bytes, one full row. Rows fill
			// from the bottom of img upward.
			idx = originalWidth * dy * 3;
			for (j = picHeight-1; j >= 0; j--) {
				idx += dx*3;
				for (i = 0; i < picWidth; i++) {
					r = data[idx++];
					g = data[idx++];
					b = data[idx++];

					if (r<0) r+=256;
					if (g<0) g+=256;
					if (b<0) b+=256;

					img.setRGB(i, j, getRGB(b,g,r));
				}
				idx += dx*3;
			}
		}
		if (dy >= 0 && dx < 0)
		{ // Width of picture less than width of window, need to pad out left and right of captured image
			// For a source 64 wide and taller than 64, dx = -16: each row gets 16 black columns on
			// each side and 64 source pixels in between.
			dx = -dx;
			idx = originalWidth * dy * 3;
			for (j = picHeight-1; j >= 0; j--) {
				for (i = 0; i < dx; i++)
					img.setRGB(i, j, getRGB(0,0,0));	
				for (i = dx; i < picWidth-dx; i++)
				{
					r = data[idx++];
					g = data[idx++];
					b = data[idx++];

					if (r<0) r+=256;
					if (g<0) g+=256;
					if (b<0) b+=256;

					img.setRGB(i, j, getRGB(b,g,r));
				}
				for (i = picWidth-dx; i < picWidth; i++)
					img.setRGB(i, j, getRGB(0,0,0));	
			}
		}
		if (dy < 0 && dx >= 0)
		{ // Height of picture less than height of window, need to pad out top and bottom of captured image

			// For a source 720x48, dy = -8: 8 black rows at each edge and 48 source rows between
			// them. idx starts at 0 because no rows are skipped.
			dy = -dy;
			// Pad out rows of picture at top and bottom
			for (j = picHeight-1; j >= picHeight-dy; j--)
				for (i = 0; i < picWidth; i++)
					img.setRGB(i, j, getRGB(0,0,0));	

			for (j = picHeight-dy-1; j >= dy; j--)
			{
				idx += dx*3;
				for (i = 0; i < picWidth; i++)
				{
					r = data[idx++];
					g = data[idx++];
					b = data[idx++];

					if (r<0) r+=256;
					if (g<0) g+=256;
					if (b<0) b+=256;

					img.setRGB(i, j, getRGB(b,g,r));
				}
				idx += dx*3;
			}
			for (j = dy-1; j >= 0; j--)
				for (i = 0; i < picWidth; i++)
					img.setRGB(i, j, getRGB(0,0,0));	

		}
		if (dy < 0 && dx < 0)
		{ // Width and height of picture less than width and height of window, need to pad out left, right and top and bottom of captured image

			dy = -dy;
			dx = -dx;
			// Pad out rows of picture at top and bottom
			for (j = picHeight-1; j >= picHeight-dy; j--)
				for (i = 0; i < picWidth; i++)
					img.setRGB(i, j, getRGB(0,0,0));	

			for (j = picHeight-dy-1; j >= dy; j--)
			{
				for (i = 0; i < dx; i++)
					img.setRGB(i, j, getRGB(0,0,0));	
				for (i = dx; i < picWidth-dx; i++)
				{
					r = data[idx++];
					g = data[idx++];
					b = data[idx++];

					if (r<0) r+=256;
					if (g<0) g+=256;
					if (b<0) b+=256;

					img.setRGB(i, j, getRGB(b,g,r));
				}
				for (i = picWidth-dx; i < picWidth; i++)
					img.setRGB(i, j, getRGB(0,0,0));	
			}
			for (j = dy-1; j >= 0; j--)
				for (i = 0; i < picWidth; i++)
					img.setRGB(i, j, getRGB(0,0,0));	

		}

	}

	/**
	 * Synchronized with read, so read never copies a half-replaced data. The length argument is
	 * not read.
	 */
	public synchronized void updateData(byte[] buffer, int length,int originalWidth, int originalHeight)
	{
		prepare(buffer,originalWidth,originalHeight);
        // Clearing dest ensures that data holds only this frame; if encode throws, data takes
        // whatever dest holds, which may be empty.
        dest.reset();
        
        try
		{
			encoder.encode(img);
		} catch(Exception e)
		{
			e.printStackTrace();
		}
        data = dest.toByteArray();
        firstUpdate = true;
	}
    
    public void setStreamActive(int ts, int pid, boolean active)
    {
    	// 1 marks active and -1 inactive, matching the -1 set in the constructor.
    	activeStreams[ts][pid] = active?1:-1;
    }
    
    public void setThumbNail(int ts, int pid)
    {
    	this.TS = ts;
    	this.PID = pid;
    }
    
    
    /**
     * Creates a stream for sending JPEG thumbnails and registers it with the RTPExport instance
     */
    public LiveStream()
    {
    	// Holding this monitor makes a notifier thread, started inside liveStreamStarted, block in
    	// the synchronized updateData until dest and encoder exist.
    	synchronized(this)
    	{
        img = new BufferedImage(WIDTH,HEIGHT, BufferedImage.TYPE_3BYTE_BGR);
         
        
        for (int i=0;i<4;i++)
        {
        	for (int j=0;j<16;j++)
        	{
        		activeStreams[i][j] = -1;
        	}
        }
        
        // Files this stream under RTPExport's current rtpKey and releases startTransmitting; with
        // no RTPExport built, getInstance returns null and this throws.
        RTPExport.getInstance().liveStreamStarted(this);
        
        // Initialise the video format
    	size = new Dimension(WIDTH, HEIGHT);
		// Fill the first image with a solid colour
    	
			maxDataLength =size.width * size.height*3;
			initialData = new byte[maxDataLength];
			byte r=120;
			byte b=0;
			byte g=0;
			int idx=0;
			for (int j = size.height-1; j >= 0; j--) {
				for (int i = 0; i < size.width; i++) {
					initialData[idx++] = r;
					initialData[idx++] = g;
					initialData[idx++] = b;
				}
			}
		    dest = new ByteArrayOutputStream();
		    encoder = JPEGCodec.createJPEGEncoder(dest);
			// With the source size equal to the thumbnail size, prepare copies the solid colour into
			// img whole; the call encodes img, sets data and sets firstUpdate.
			updateData(initialData,-1,WIDTH,HEIGHT);

		// JPEG at 96x64 with a maximum data length of 5000 bytes, byte array data and 1 frame per
		// second.
		jpegFormat = new VideoFormat(VideoFormat.JPEG,
									size,
									5000,
									Format.byteArray,
									frameRate);
									
    	}
        // Created but not started; start(true) starts a fresh thread when this one is not alive.
        thread = new Thread(this);
     }


    public ContentDescriptor getContentDescriptor() {
	return cd;
    }

    public long getContentLength() {
	// A live feed has no known length.
	return LENGTH_UNKNOWN;
    }

    public boolean endOfStream() {
	return false;
    }
    int seqNo = 0;
    public Format getFormat() {
    	
    	return jpegFormat;
    }

    public synchronized void read(Buffer buffer) throws IOException
    { 
        // Wait until the first image has been encoded in updateData before handing data to the player.
        while (!firstUpdate)
        {
        	try
        	{
        		System.out.println("Waiting for the first time");
        		// The wait releases the monitor, letting updateData run and set the flag.
        		this.wait(100);
        	}catch (Exception ee)
        	{ 
        	}
        }
	
	// Copies into a new array on each read, so a later updateData cannot change a buffer already
	// handed out.
	byte[] dataCopy = new byte[data.length];
        buffer.setData(dataCopy);
	
        buffer.setFormat(jpegFormat);
        	
        	// Nanoseconds: seqNo * (1000 / 1) * 1000000, so the third frame (seqNo 2) is stamped
        	// 2,000,000,000, which is 2 s.
        	buffer.setTimeStamp((long)(seqNo*(1000/frameRate)*1000000F));
	        System.arraycopy(data, 0, dataCopy, 0, data.length);

        	buffer.setSequenceNumber(seqNo);
	        buffer.setLength(data.length);
	        buffer.setFlags(0);
	        buffer.setHeader(null);
	        seqNo++;
    }

    public void setTransferHandler(BufferTransferHandler transferHandler)
    {
		synchronized (this) {
		    this.transferHandler = transferHandler;
		    // Wakes run if it is waiting for a handler.
		    notifyAll();
		}
    }
	
    void start(boolean started)
    {
		synchronized (this) {
		    this.started = started;
		    // Starts a new thread only when the previous one has ended, so repeated calls never
		    // run two push loops.
		    if (started && !thread.isAlive()) {
			thread = new Thread(this);
			thread.start();
		    }
		    notifyAll();
		}
    }

    public void stop()
    {
    	// Not synchronized; run sees the change at its next check, within about a second.
    	started = false;
    }
    
    public void run()
    {
		while (started) {
		    synchronized (this) {
			while (transferHandler == null && started) {
			    try { 
				wait(1000);
			    } catch (InterruptedException ie) {
			    }
			}
		    }
		    if (started && transferHandler != null) {
			// Under the JMF contract the handler responds by calling read on this stream; the
			// one-second sleep paces frames at frameRate.
			transferHandler.transferData(this);
			 try {
				 Thread.sleep(1000L);
		    } catch (InterruptedException ie) {
		    }
	    }

		}        
    }

    
    public Object[] getControls() {
    	return controls;
    }
    
    /**
     * No controls currently
     */
    public Object getControl(String type){
		// An unknown class name returns null; with the empty controls array every lookup returns
		// null.
		try {
		    Class cls = Class.forName(type);
		    Object cs[] = getControls();
		    for (int i = 0; i < cs.length; i++) {
			if (cls.isInstance(cs[i]))
			    return cs[i];
		    }
		    return null;
	    	
		} catch (Exception e) {   // no such controlName
		    return null;
		}
    }	

	public boolean isActive()
	{
		// Read by the notifier loop; liveStreamStarted sets it and freeStream clears it.
		return active ;
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
	}
    
}
