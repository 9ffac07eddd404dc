import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.sqn1.HiPubSeqNoInfo;
import com.brinofen.sqn1.HiSeqNoInfo;

/**
 * Plays the calling program: prints one number a line, as many as the last argument asks.
 *   pub brNo seqNam seqCnd calls
 *   cyc brNo seqNam cycCnd acDate calls
 *   tbl tblName seqCol cndStsDef calls
 */
public class SeqNoExample {
	public static void main(String[] args) throws HiException {
		int calls = Integer.parseInt(args[args.length - 1]);
		HiPubSeqNoInfo pub = new HiPubSeqNoInfo();
		pub.setLogger(new Logger());
		pub.init();
		HiSeqNoInfo tbl = new HiSeqNoInfo();
		tbl.setLogger(new Logger());
		tbl.init();
		try {
			for (int i = 0; i < calls; i++) {
				if (args[0].equals("pub")) {
					System.out.println(pub.getPubSeqNoFromMem(args[1], args[2], args[3], 1, 8, false));
				} else if (args[0].equals("cyc")) {
					System.out.println(pub.nGetPubSeqNoFromMem(args[1], args[2], args[3], args[4], 1, 8, false));
				} else {
					System.out.println(tbl.getSeqNoFromMem(args[1], args[2], args[3], args[3], 8, false));
				}
			}
		} catch (HiException e) {
			System.out.println("failed: " + e.getMessage());
		}
	}
}
