/**
 * Prints three lines, each prefixed with the "@(#)" marker: a fixed path, a build tag and a git
 * revision.
 */
public class What {
	public static void main(String args[]){		
		String str = "/repo/cpp.sub.1/control/control_dm/esa_jvm_lm esa jvm";
		String str1 = "@(#)" + str + "\n" +
			"@(#)" + "CXC1729858 R91K01 2016-03-24 15:27:24 GMT+01:00 93d60c27-c7930c3f-f94c" + "\n" +
			"@(#)" + "git-rev:41d0e520c69d7320f119fb90afdfc4ad30392e91";		
		System.out.println(str1);
	}
}
