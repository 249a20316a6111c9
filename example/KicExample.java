import com.telsatro.khub.kic.KicClient;
import com.telsatro.khub.kic._ParamSet;

/*
 * Sends NAME=VALUE pairs to a KIC gateway, then prints the return code and the reply's pairs.
 * Usage: KicExample HOST PORT OBJECT_ID AUTH_KEY NAME=VALUE...
 */
public class KicExample
{
	public static void main(String[] args)
	{
		_ParamSet[] inSet = new _ParamSet[args.length - 3];	// the pairs, then the null that ends them
		for (int i = 4; i < args.length; i++)
		{
			inSet[i - 4] = new _ParamSet();
			inSet[i - 4].strName = args[i].substring(0, args[i].indexOf('='));
			inSet[i - 4].strValue = args[i].substring(args[i].indexOf('=') + 1);
		}
		_ParamSet[] outSet = new _ParamSet[100];

		int iResult = new KicClient().Invoke_KICApi(args[2], args[3], args[0], Integer.parseInt(args[1]), inSet, outSet);
		System.out.println("return " + iResult);
		for (int i = 0; i < outSet.length && outSet[i] != null; i++)
			System.out.println(outSet[i].strName + "=" + outSet[i].strValue);
	}
}
