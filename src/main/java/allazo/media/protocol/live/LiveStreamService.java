/*
 * Receives frame sizes and frame bytes for 4 x 16 feeds through callbacks from
 * ThomcastService_Piaplus and keeps the latest of each in tables indexed [ts][pid]. Running the
 * thread creates and initialises that service with this object as its receiver. startNotifier
 * gives each LiveStream a thread that copies its chosen feed into the stream once a second while
 * the stream is active.
 */
package allazo.media.protocol.live;

import com.briberia.icontrol.thomcast.piaplus.service.ThomcastService_Piaplus;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

public class LiveStreamService extends Thread
{
	ThomcastService_Piaplus piaplusService;
	/**
	 * True once a slot has received data; nothing shown resets it, so the last frame is pushed
	 * again each second.
	 */
	boolean[][] dataReceived = new boolean[4][16];
	int[][] widths = new int[4][16];
	int[][] heights = new int[4][16];
	/**
	 * Starts as 32000 bytes per slot; updateData swaps in the caller's array rather than copying
	 * into it.
	 */
	byte[][][] datas = new byte[4][16][32000];
	boolean streaming;
	
	void initTables()
	{
		for (int i=0;i<4;i++)
			for (int j=0;j<16;j++)
				dataReceived[i][j] = false;
			
	}
	
	public LiveStreamService()
	{
		initTables();
	}
	

	public void run()
	{
        try
        {
            piaplusService = new ThomcastService_Piaplus(this);
            
            String localIP = java.net.InetAddress.getLocalHost().getHostAddress();
            
            // The service is initialised under the name "<host address>_PiaPlus".
            String name = localIP+"_"+"PiaPlus";
            piaplusService.init(this, name);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
	}


    public void stopStream()
    {
    	streaming = false;
    }


    public void serviceStopped()
    {
    }

	public void updateWidth(int ts, int pid, int newWidth)
	{
		widths[ts][pid] = newWidth;
	}


	public void updateHeight(int ts, int pid, int newHeight)
	{
		heights[ts][pid] = newHeight;
	}


	public void updateSize(int ts, int pid, int newSize)
	{
    }


    public void updateData(int ts, int pid, byte[] newData)
    {
    	// The data goes in before the flag, so a notifier that sees the flag finds the new array.
    	datas[ts][pid] = newData;
		dataReceived[ts][pid] = true;
    }

    public void startNotifier(LiveStream stream)
    {
    	
    	new LiveStreamServiceNotifier(this, stream).start();
    }
	
	// Pushes the latest data of the stream's thumbnail into the stream once a second while it is active
	static class LiveStreamServiceNotifier extends Thread
	{

		private final LiveStreamService owner;
		LiveStream liveStream;
		LiveStreamServiceNotifier(LiveStreamService owner, LiveStream liveStream)
		{
			this.owner = owner;
			this.liveStream = liveStream;
		}
		
		public void run()
		{
			try
			{
				while (liveStream.isActive())
				{
		    		// TS and PID must be in 0..3 and 0..15; other values throw, which ends this
		    		// notifier through the catch.
		    		if (owner.dataReceived[liveStream.TS][liveStream.PID])
		    		{
		    			synchronized (this)
		    			{
							liveStream.updateData(owner.datas[liveStream.TS][liveStream.PID], -1, owner.widths[liveStream.TS][liveStream.PID], owner.heights[liveStream.TS][liveStream.PID]);
		    			}
		    			
		    		}
		    		
					Thread.sleep(1000L);
		    	}
				System.out.println("Notifier Of "+liveStream.TS+" , "+liveStream.PID+" Stopped");
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	void saveFile(int ts, int pid, byte[] newData)
	{
		try
		{
			
			DataOutputStream os;
			// Writes ts and pid as 4-byte big-endian ints, then the frame bytes, to filename
			// followed by counter.
			os = new DataOutputStream(new FileOutputStream(filename+counter));
			os.writeInt(ts);
			os.writeInt(pid);
			os.write(newData);
			os.close();
			System.out.println(" The File "+filename+counter+" was saved");
			
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		// The counter advances even when the write fails.
		counter++;
	}
	
	static String filename = "/home/operator/nails2/nail";
	static int counter = 1;
}
