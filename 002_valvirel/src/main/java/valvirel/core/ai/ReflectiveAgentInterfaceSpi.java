package valvirel.core.ai;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Maps capability ids to implementations, each stored either as-is or as a structural proxy over
 * the holder's object.
 */
public final class ReflectiveAgentInterfaceSpi implements AgentInterfaceSpi {

    private static final String PORTAL_CAPABILITY_HOLDER_CLASS_NAME = "obnonex.ai.CapabilityContainer";
    private static final String PORTAL_CAPABILITY_HOLDER_ACCESSOR_METHOD_NAME = "getCapabilities";

    private final Map<String, Object> instances;

    private ReflectiveAgentInterfaceSpi(Map<String, Object> instances ) {
        this.instances = instances;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getCapability( Capability<T> capability ) {
        Object impl = instances.get( capability.getId() );
        // An id with no entry, or one stored as null for an optional capability, yields null
        // because casting null returns null.
        return capability.getInterfaceClass().cast( impl );
    }

    /** Returns the SPI backed by the portal capability holder. */
    public static AgentInterfaceSpi getObnonexAgentSpi() {
        return getSpi( PORTAL_CAPABILITY_HOLDER_CLASS_NAME, PORTAL_CAPABILITY_HOLDER_ACCESSOR_METHOD_NAME );
    }

    /** Returns the SPI backed by the given holder class and accessor, with all known capabilities. */
    public static AgentInterfaceSpi getSpi( String holderClassName, String accessorMethodName ) {
        return getSpi( holderClassName, accessorMethodName, Capabilities.ALL_CAPABILITIES );
    }

    /**
     * @param accessorMethodName the getter to invoke in the holder object
     */
    @SuppressWarnings("unchecked")
    static AgentInterfaceSpi getSpi( String holderClassName, String accessorMethodName,
                                     List<Capability<?>> supportedCapabilities)
    {
        try {
            Class<?> holder = Class.forName( holderClassName );
            Method accessor = holder.getMethod(accessorMethodName);
            // The accessor is invoked with no receiver, so it must be a public static no-argument
            // method returning a map keyed by capability id.
            Map<String, Object> instances = (Map<String, Object>)accessor.invoke(null);
            Map<String, Object> impls = new HashMap<String, Object>();
            for (Capability<?> cap : supportedCapabilities) {
                Object impl = instances.get(cap.getId());
                if (impl != null) {
                    impls.put(cap.getId(), mirrorize(impl, cap.getInterfaceClass()));
                } else if (cap.isRequired()) {
                    // The id gets no entry here. If the self-test throws, the catch below turns
                    // that into a null SPI.
                    BuiltInSelfTest.REFLECTION.failIfEnabled("Missing implementation of the " + cap.getId() + " capability");
                } else {
                    // optional and not supported
                    impls.put(cap.getId(), null);
                }
            }
            return new ReflectiveAgentInterfaceSpi(impls);
        } catch (Throwable e) {
            BuiltInSelfTest.REFLECTION.failIfEnabled( e );
            // Callers of getSpi must accept null when the holder class, the accessor or a proxy
            // build fails.
            return null;
        }
    }

    /**
     * This method returns an object implementing the given interface by creating a {@code java.lang.reflect.Proxy}
     * with a {@code StructuralInheritanceProxy} over {@code impl} as the invocation handler.
     * @param impl object to proxy. May implement a completely different interface from {@code interfaceClass}
     * @param interfaceClass interface to implement
     * @param <T> type of the interface to implement
     * @return a new object implementing the given {@code T} by its structural inheritance from the {@code impl}'s class.
     */
    private static <T> T mirrorize( Object impl, Class<T> interfaceClass ) {
        try {
            // An impl that already implements the interface is returned directly, with no proxy.
            if (interfaceClass.isInstance( impl )) return interfaceClass.cast( impl );

            Class<?> instanceClass = impl.getClass();
            Map<Method, Method> interfaceToInstance = new HashMap<Method, Method>();
            // Map interface method to instance's method
            for (Method toProxy : interfaceClass.getMethods()) { // find a public method
                Method target;
                try {
                    // getMethod finds only public methods, matched by name and exact parameter
                    // types; return types are not compared.
                    target = instanceClass.getMethod( toProxy.getName(), toProxy.getParameterTypes() );
                } catch (NoSuchMethodException e) {
                    String message = "Can't implement " + interfaceClass +
                            " by an instance of " + instanceClass + " : missing the " + toProxy + " method";
                    BuiltInSelfTest.REFLECTION.failIfEnabled( message );
                    // One missing method gives up on the whole proxy, so getSpi stores null for
                    // this capability.
                    return null;
                }
                interfaceToInstance.put( toProxy, target );
            }
            // Proxy routes equals, hashCode and toString through the handler as well, so these
            // Object methods must be mapped too.
            for (Method toProxy : Object.class.getMethods()) { // map the public Object methods as well
                Method target;
                try {
                    target = instanceClass.getMethod(toProxy.getName(), toProxy.getParameterTypes() );
                } catch (NoSuchMethodException e) {
                    String message = "Something strange happened: Object of the class "+instanceClass +
                            " miss the Object's method " + toProxy;
                    BuiltInSelfTest.REFLECTION.failIfEnabled(message);
                    return null;
                }
                interfaceToInstance.put( toProxy, target );
            }

            InvocationHandler callHandler = new StructuralInheritanceProxy( impl, interfaceToInstance );
            // The proxy is defined in the interface's class loader, so callers see the interface
            // type they requested.
            Object proxyObj = Proxy.newProxyInstance( interfaceClass.getClassLoader(),
                    new Class[]{ interfaceClass }, callHandler);
            return interfaceClass.cast( proxyObj );
        } catch ( Throwable t ) {
            BuiltInSelfTest.REFLECTION.failIfEnabled( t );
            return null;
        }
    }

    private static final class StructuralInheritanceProxy implements InvocationHandler {

        private Object instance;
        private final Map<Method, Method> interfaceToInstance;

        StructuralInheritanceProxy( Object instance, Map<Method, Method> interfaceToInstance ) {
            this.interfaceToInstance = interfaceToInstance;
            this.instance = instance;
        }

        @Override
        public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable {
            // Every method a proxy dispatches here was mapped above, so this lookup does not
            // return null.
            Method target = interfaceToInstance.get( method ); // use only the mapped methods
            try {
                // args is null for no-argument methods; Method.invoke treats that as an empty
                // argument list.
                return target.invoke( instance, args );
            } catch (InvocationTargetException failed) {
                throw failed.getCause(); // the peer's own exception, not UndeclaredThrowableException
            }
        }
    }
}
