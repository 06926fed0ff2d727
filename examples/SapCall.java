import org.zenterel.sap.core.SapBase;
import org.zenterel.sap.core.SapObject;

/**
 * Calls one function module through SapBase with import values from the command line and prints
 * what came back:
 * java -cp target/classes examples/SapCall.java STFC_CONNECTION REQUTEXT=hello
 */
public class SapCall {
    public static void main(String[] args) throws Exception {
        SapObject in = new SapObject();
        for(int i=1;i<args.length;i++) {
            String[] nameValue = args[i].split("=", 2);
            in.setImport(nameValue[0], nameValue[1]);
        }
        SapObject out = SapBase.execute(args[0], in);
        System.out.println("export: " + out.getExport());
        System.out.println("changing: " + out.getChanging());
        System.out.println("tables: " + out.getTables());
    }
}
