// Stand-in for the commercial ORB's type com.inprise.vbroker.orb.ORB: no ORB, it only holds the
// properties, the entity registry and the engine manager, and loads service loaders by class name.
package com.inprise.vbroker.orb;

import com.inprise.vbroker.IOP.EntityRegistry;
import com.inprise.vbroker.ProtocolEngine.EngineManager;
import com.inprise.vbroker.interceptor.ServiceLoader;
import com.inprise.vbroker.properties.PropertyManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.omg.CORBA.NO_IMPLEMENT;

public class ORB extends org.omg.CORBA.ORB {
    public boolean debug = false;
    public int logLevel = 0;
    private PropertyManager _props;
    private EntityRegistry _registry = new EntityRegistry();
    private EngineManager _engines = new EngineManager();
    private Logger _logger = new Logger();

    public ORB(PropertyManager props) {
        _props = props;
    }

    /**
     * Loads a service loader by class name and lets it initialize itself with this ORB.
     */
    public ServiceLoader loadService(String className) throws Exception {
        // This stub calls only init on the loaded service and never init_complete, which a full
        // ORB calls once initialization is done.
        ServiceLoader loader = (ServiceLoader)Class.forName(className).newInstance();
        loader.init(this);
        return loader;
    }

    public EntityRegistry getEntityRegistry() { return _registry; }
    public EngineManager protocolManager() { return _engines; }
    public PropertyManager getPropertyManager() { return _props; }
    public Logger logger() { return _logger; }

    public String getLocalHost() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }

    public void print(String s) { System.out.print(s); }
    public void println(String s) { System.out.println(s); }

    /**
     * Every standard CORBA operation from here on throws NO_IMPLEMENT in this stub, whereas a full
     * ORB carries them out; only the holder methods above work.
     */
    protected void set_parameters(String[] args, java.util.Properties props) { throw new NO_IMPLEMENT(); }
    protected void set_parameters(java.applet.Applet app, java.util.Properties props) { throw new NO_IMPLEMENT(); }
    public String[] list_initial_services() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Object resolve_initial_references(String name) { throw new NO_IMPLEMENT(); }
    public String object_to_string(org.omg.CORBA.Object obj) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Object string_to_object(String str) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.NVList create_list(int count) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.NamedValue create_named_value(String s, org.omg.CORBA.Any any, int flags) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.ExceptionList create_exception_list() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.ContextList create_context_list() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Context get_default_context() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Environment create_environment() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.portable.OutputStream create_output_stream() { throw new NO_IMPLEMENT(); }
    public void send_multiple_requests_oneway(org.omg.CORBA.Request[] req) { throw new NO_IMPLEMENT(); }
    public void send_multiple_requests_deferred(org.omg.CORBA.Request[] req) { throw new NO_IMPLEMENT(); }
    public boolean poll_next_response() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Request get_next_response() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TypeCode get_primitive_tc(org.omg.CORBA.TCKind kind) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TypeCode create_struct_tc(String id, String name, org.omg.CORBA.StructMember[] m) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TypeCode create_union_tc(String id, String name, org.omg.CORBA.TypeCode d, org.omg.CORBA.UnionMember[] m) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TypeCode create_enum_tc(String id, String name, String[] m) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TypeCode create_alias_tc(String id, String name, org.omg.CORBA.TypeCode t) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TypeCode create_exception_tc(String id, String name, org.omg.CORBA.StructMember[] m) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TypeCode create_interface_tc(String id, String name) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TypeCode create_string_tc(int bound) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TypeCode create_wstring_tc(int bound) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TypeCode create_sequence_tc(int bound, org.omg.CORBA.TypeCode t) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TypeCode create_recursive_sequence_tc(int bound, int offset) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TypeCode create_array_tc(int length, org.omg.CORBA.TypeCode t) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Any create_any() { throw new NO_IMPLEMENT(); }
}
