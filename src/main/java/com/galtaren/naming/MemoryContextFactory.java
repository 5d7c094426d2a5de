/*
 * Serves an in-memory naming tree. getInitialContext maps the provider URL to a root
 * MemoryContext, creating it on first use. Subcontexts are MemoryContext objects bound under a
 * name in their parent's concurrent map, so a compound name is resolved by walking those maps one
 * component at a time. Each string method parses its name with the one shared parser and then
 * calls its Name overload. Bindings last as long as the JVM, because close releases nothing and
 * the roots stay in a static map.
 */
package com.galtaren.naming;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Binding;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.spi.InitialContextFactory;

/**
 * In-memory JNDI for one JVM. Each provider URL names its own namespace, and every context made
 * for that URL shares it. Names are read with '/' between components.
 */
public class MemoryContextFactory implements InitialContextFactory
{
    /**
     * Static, so every factory instance in the JVM sees the same roots; a missing environment or
     * provider URL uses the key "".
     */
    private static final Map<String, MemoryContext> namespaces = new ConcurrentHashMap<String, MemoryContext>();

    private static final Properties syntax = new Properties();
    static
    {
        // With these settings a name such as a/b/c parses into the three components a, b and c,
        // read from the left.
        syntax.put("jndi.syntax.direction", "left_to_right");
        syntax.put("jndi.syntax.separator", "/");
    }

    private static final NameParser parser = new NameParser()
    {
        public Name parse(String name) throws NamingException
        {
            return new CompoundName(name, syntax);
        }
    };

    public MemoryContextFactory()
    {
    }

    public Context getInitialContext(Hashtable environment) throws NamingException
    {
        Object url = environment == null ? null : environment.get(Context.PROVIDER_URL);
        // Only the URL is read here; the rest of the environment passed in is not stored in the
        // context.
        String key = url == null ? "" : url.toString();
        // computeIfAbsent gives callers that race on a new URL one and the same root, whose name
        // in the namespace is empty.
        return namespaces.computeIfAbsent(key, k -> new MemoryContext(""));
    }

    static class MemoryContext implements Context
    {
        private final Map<String, Object> bindings = new ConcurrentHashMap<String, Object>();
        /**
         * Separate from the environment given to getInitialContext; since roots are shared, a
         * change made on a root is seen by every caller of that URL.
         */
        private final Hashtable environment = new Hashtable();
        private final String fullName;

        MemoryContext(String fullName)
        {
            this.fullName = fullName;
        }

        /** The context holding the last component of the name, creating nothing on the way. */
        private MemoryContext parentOf(Name name) throws NamingException
        {
            if (name.isEmpty()) throw new NamingException("Empty name");
            MemoryContext context = this;
            // Steps through every component but the last: for a/b/c it enters a, then b, and
            // returns b.
            for (int i = 0; i < name.size() - 1; i++)
            {
                Object o = context.bindings.get(name.get(i));
                // The exception names the prefix that failed, so an unbound a in a/b/c reports
                // just a.
                if (o == null) throw new NameNotFoundException(name.getPrefix(i + 1).toString());
                if (!(o instanceof MemoryContext)) throw new NotContextException(name.getPrefix(i + 1).toString());
                context = (MemoryContext) o;
            }
            return context;
        }

        private static String last(Name name)
        {
            return name.get(name.size() - 1);
        }

        public Object lookup(Name name) throws NamingException
        {
            if (name.isEmpty()) return this;
            Object o = parentOf(name).bindings.get(last(name));
            // A concurrent map holds no null values, so null here can only mean an unbound name;
            // binding null throws NullPointerException in bind or rebind.
            if (o == null) throw new NameNotFoundException(name.toString());
            return o;
        }

        public Object lookup(String name) throws NamingException
        {
            return lookup(parser.parse(name));
        }

        public void bind(Name name, Object obj) throws NamingException
        {
            MemoryContext parent = parentOf(name);
            // Locking the parent's map makes the check and the put one step for bind calls that
            // race on the same parent.
            synchronized (parent.bindings)
            {
                if (parent.bindings.containsKey(last(name))) throw new NameAlreadyBoundException(name.toString());
                parent.bindings.put(last(name), obj);
            }
        }

        public void bind(String name, Object obj) throws NamingException
        {
            bind(parser.parse(name), obj);
        }

        public void rebind(Name name, Object obj) throws NamingException
        {
            parentOf(name).bindings.put(last(name), obj);
        }

        public void rebind(String name, Object obj) throws NamingException
        {
            rebind(parser.parse(name), obj);
        }

        public void unbind(Name name) throws NamingException
        {
            // Removing an unbound last component does nothing, but a missing intermediate context
            // still throws.
            parentOf(name).bindings.remove(last(name));
        }

        public void unbind(String name) throws NamingException
        {
            unbind(parser.parse(name));
        }

        public void rename(Name oldName, Name newName) throws NamingException
        {
            Object o = lookup(oldName);
            // Binding the new name before unbinding the old one means that if the new name is
            // taken, bind throws while the object is still bound under the old name.
            bind(newName, o);
            unbind(oldName);
        }

        public void rename(String oldName, String newName) throws NamingException
        {
            rename(parser.parse(oldName), parser.parse(newName));
        }

        private MemoryContext contextAt(Name name) throws NamingException
        {
            // An empty name resolves to this context, so list and listBindings with an empty name
            // show this context's own bindings.
            Object o = lookup(name);
            if (!(o instanceof MemoryContext)) throw new NotContextException(name.toString());
            return (MemoryContext) o;
        }

        public NamingEnumeration<NameClassPair> list(Name name) throws NamingException
        {
            List<NameClassPair> list = new ArrayList<NameClassPair>();
            // The entries are copied into a list now, so the enumeration shows the bindings as
            // they were at this call.
            for (Map.Entry<String, Object> e : contextAt(name).bindings.entrySet())
            {
                list.add(new NameClassPair(e.getKey(), e.getValue().getClass().getName()));
            }
            return new ListEnumeration<NameClassPair>(list);
        }

        public NamingEnumeration<NameClassPair> list(String name) throws NamingException
        {
            return list(parser.parse(name));
        }

        public NamingEnumeration<Binding> listBindings(Name name) throws NamingException
        {
            List<Binding> list = new ArrayList<Binding>();
            for (Map.Entry<String, Object> e : contextAt(name).bindings.entrySet())
            {
                list.add(new Binding(e.getKey(), e.getValue()));
            }
            return new ListEnumeration<Binding>(list);
        }

        public NamingEnumeration<Binding> listBindings(String name) throws NamingException
        {
            return listBindings(parser.parse(name));
        }

        public void destroySubcontext(Name name) throws NamingException
        {
            MemoryContext parent = parentOf(name);
            Object o = parent.bindings.get(last(name));
            // An unbound name is accepted and removes nothing; only a bound object that is not a
            // context is refused.
            if (o != null && !(o instanceof MemoryContext)) throw new NotContextException(name.toString());
            parent.bindings.remove(last(name));
        }

        public void destroySubcontext(String name) throws NamingException
        {
            destroySubcontext(parser.parse(name));
        }

        public Context createSubcontext(Name name) throws NamingException
        {
            // The new context's name joins this context's name with the given one: creating b in
            // context a gives a/b, and in the root gives just b. If the name is already bound,
            // bind throws and the new context is dropped.
            MemoryContext context = new MemoryContext(composeName(name.toString(), fullName));
            bind(name, context);
            return context;
        }

        public Context createSubcontext(String name) throws NamingException
        {
            return createSubcontext(parser.parse(name));
        }

        public Object lookupLink(Name name) throws NamingException
        {
            // Links are not kept apart from other objects, so this is a plain lookup.
            return lookup(name);
        }

        public Object lookupLink(String name) throws NamingException
        {
            return lookup(name);
        }

        public NameParser getNameParser(Name name)
        {
            return parser;
        }

        public NameParser getNameParser(String name)
        {
            return parser;
        }

        public Name composeName(Name name, Name prefix) throws NamingException
        {
            // Cloning leaves the caller's prefix unchanged: prefix a and name b give a new Name
            // a/b.
            return ((Name) prefix.clone()).addAll(name);
        }

        public String composeName(String name, String prefix) throws NamingException
        {
            return prefix.length() == 0 ? name : prefix + '/' + name;
        }

        public Object addToEnvironment(String propName, Object propVal)
        {
            return environment.put(propName, propVal);
        }

        public Object removeFromEnvironment(String propName)
        {
            return environment.remove(propName);
        }

        public Hashtable getEnvironment()
        {
            return (Hashtable) environment.clone();
        }

        /**
         * Nothing to release: the context and its bindings stay reachable from the shared root.
         */
        public void close()
        {
        }

        public String getNameInNamespace()
        {
            return fullName;
        }
    }

    /**
     * Walks a list fixed when the listing was made. Both pairs of methods share one iterator, so
     * calls through either advance the same position, and reading past the end throws
     * NoSuchElementException.
     */
    static class ListEnumeration<T> implements NamingEnumeration<T>
    {
        private final Iterator<T> iterator;

        ListEnumeration(List<T> list)
        {
            iterator = list.iterator();
        }

        public boolean hasMore()
        {
            return iterator.hasNext();
        }

        public T next()
        {
            return iterator.next();
        }

        public boolean hasMoreElements()
        {
            return iterator.hasNext();
        }

        public T nextElement()
        {
            return iterator.next();
        }

        public void close()
        {
        }
    }
}
