/*
 * Plays the part of the control side: starts the program in this JVM with its own arguments, asks
 * for one thumbnail stream, shows the chosen feed on it for some seconds, then frees it.
 * xvfb-run -a java -cp "target/classes:target/lib/*" examples/SendThumbnail.java <key|session> <ts> <pid> <seconds> <program args...>
 */
import com.briberia.jmf.RTPExport;

import java.util.Arrays;

public class SendThumbnail
{
	public static void main(String[] args) throws Exception
	{
		String key = args[0].substring(0, args[0].indexOf("|"));
		RTPExport.main(Arrays.copyOfRange(args, 4, args.length));
		RTPExport.getInstance().startTransmitting(args[0]);
		RTPExport.setThumbNail(key, Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		Thread.sleep(Integer.parseInt(args[3]) * 1000L);
		RTPExport.freeStream(key);
		System.exit(0);
	}
}
