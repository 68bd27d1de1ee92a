/**
Utility application to display the current version of the software in an electronic file.
**/
public class What
{
	public static void main(String[] args)
	{
		// Each "@(#)" prefix lets the what command find these lines in the binary.
		String cs = "@(#)/vobs/cello/sec/control_dm/csu_client_emc_lm csuc jvm cppswdi_lmbuild_csuclientemc_cpp_89.7.1\n@(#)CXC1721552 R79X01 2013-03-07 18:56:16 MET 93d604cf-c793010f-d4aa\n";
		System.out.println(cs);
	}	
}
