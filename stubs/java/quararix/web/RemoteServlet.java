package quararix.web;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;
import quararix.util.JSONFields;

/**
 * Stand-in for the BI server's remote invocation servlet, how the browser calls the services: a POST of
 * {"service": name, "method": name, "params": [...]} answers {"result": ...} or {"error": message} (status 500, so
 * that the request filter rolls the call's work back). A bean whose class names its properties with JSONFields is
 * sent with those properties only; a String is always sent as a string.
 */
public class RemoteServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(RemoteServlet.class);

    private final Map<String, Object> services;

    public RemoteServlet(Map<String, Object> services) {
        this.services = services;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        String answer;
        try {
            JSONObject call = JSONObject.fromString(IOUtils.toString(request.getInputStream(), "UTF-8"));
            answer = "{\"result\":" + toJSON(invoke(call.getString("service"), call.getString("method"),
                    call.optJSONArray("params") == null ? new JSONArray() : call.getJSONArray("params"))) + "}";
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            LOG.error("remote call failed", cause);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            JSONObject error = new JSONObject();
            error.put("error", String.valueOf(cause.getMessage()));
            answer = error.toString();
        }
        response.getWriter().write(answer);
    }

    public Object invoke(String serviceName, String methodName, JSONArray params) throws Exception {
        Object service = services.get(serviceName);
        if (service == null) {
            throw new IllegalArgumentException("unknown service " + serviceName);
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && fits(params, m.getParameterTypes())) {
                Object[] args = new Object[params.length()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = toJava(params.opt(i), m.getParameterTypes()[i]);
                }
                return m.invoke(service, args);
            }
        }
        throw new IllegalArgumentException("unknown method " + serviceName + "." + methodName + " with " + params.length() + " parameters");
    }

    /** Whether the JSON values can be handed to parameters of these types (the overload is chosen by them). */
    private static boolean fits(JSONArray params, Class<?>[] types) {
        if (types.length != params.length()) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Object value = params.opt(i);
            boolean text = types[i] == String.class;
            boolean number = Number.class.isAssignableFrom(types[i]) || types[i] == int.class || types[i] == long.class
                    || types[i] == double.class;
            boolean bool = types[i] == boolean.class || types[i] == Boolean.class;
            if (value instanceof String ? !text
                    : value instanceof Number ? !number
                    : value instanceof Boolean ? !bool
                    : value instanceof JSONArray ? !(List.class.isAssignableFrom(types[i]))
                    : value instanceof JSONObject && !((JSONObject) value).isNullObject() ? text || number || bool || types[i].isPrimitive()
                    : types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    private static Object toJava(Object value, Class<?> type) {
        if (value == null || value instanceof net.sf.json.JSONNull || value instanceof JSONObject && ((JSONObject) value).isNullObject()) {
            return null;
        } else if (type == String.class) {
            return value.toString();
        } else if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        } else if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        } else if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value.toString());
        } else if (type == JSONObject.class) {
            return JSONObject.fromString(value.toString());
        } else if (List.class.isAssignableFrom(type)) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.opt(i));
            }
            return list;
        }
        return JSONObject.toBean((JSONObject) value, type);
    }

    private static String toJSON(Object value) throws Exception {
        if (value == null) {
            return "null";
        } else if (value instanceof String) {
            return JSONUtils.quote((String) value);
        } else if (value instanceof Number || value instanceof Boolean || value instanceof net.sf.json.JSON) {
            return value.toString();
        } else if (value instanceof Enum) {
            return JSONUtils.quote(((Enum<?>) value).name());
        } else if (value instanceof Collection || value instanceof Object[]) {
            StringBuilder sb = new StringBuilder("[");
            for (Object e : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
                sb.append(sb.length() > 1 ? "," : "").append(toJSON(e));
            }
            return sb.append("]").toString();
        } else if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(JSONUtils.quote(String.valueOf(e.getKey()))).append(':').append(toJSON(e.getValue()));
            }
            return sb.append("}").toString();
        }
        JSONFields fields = value.getClass().getAnnotation(JSONFields.class);
        List<String> listed = fields == null ? null : Arrays.asList(fields.fields());
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        for (PropertyDescriptor property : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors()) {
            if (property.getReadMethod() != null && (listed == null || listed.contains(property.getName()))) {
                properties.put(property.getName(), property.getReadMethod().invoke(value));
            }
        }
        return toJSON(properties);
    }
}
