/*============================================================
 |  Prints SCCS "what" identification strings (marked @(#)).
 |==============================================*/
public class What {

    /**
     * Ignores its arguments and only writes fixed text to standard output.
     */
    public static void main( String[] args )
    {
        // Java does not substitute ${datetime}, so it prints literally, and the trailing newline
        // plus println yields a blank final line.
        System.out.println
        ("@(#)/repo/jenkins1/workspace/Client_Manual/repo/crbs/build/lm/emas/emInstallIfU customcode jvm \n" +
         "@(#)CXA1103216/27 R33A09 ${datetime} 93d6b02c-c7932466-acc4\n" );
   }
}
