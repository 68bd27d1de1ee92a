/**
 * Prints two fixed identification lines, each starting with the "@(#)" marker, to standard output.
 */
public class What
{
	public static void main(String[] args)
	{
		System.out.println(""
			+"@(#)" + "/vobs/cello/emas/control_dm/eminstaller_if" + " customcode" + " jvm" + " cppswdi_lmbuild_eminstaller_cpp7_26seasx042"
			+ "\n" + "@(#)" + "CXA1103216 R71Z35 2008-10-01 15:58:40 MEST 00000000-00000000-0000"
			+ "\n");
	}
}
