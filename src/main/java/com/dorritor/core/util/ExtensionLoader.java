/*
 * Discovers extension implementations listed in META-INF/spi/servicekeeper.factories resources on
 * the classpath and serves them through ServiceQuery lookups. Each resource line is a JSON object
 * that maps a service name to an array of entries with className, an optional interfaceName and up
 * to five identifyKey/identifyValue pairs. with(String) selects entries by service name and
 * with(Class) by interfaceName. Each entry becomes a map of its identify pairs plus the instance
 * under beanObject, taken from the Spring context or registered in it as a new bean. Results are
 * cached per name and per type in static maps, so the Spring context must be set through
 * setApplicationContext before the first lookup.
 */
package com.dorritor.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.dorritor.core.service.ServiceQuery;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ExtensionLoader implements ApplicationContextAware {
	private static final Logger logger = LoggerFactory.getLogger(ExtensionLoader.class);
    /**
     * Set by Spring through setApplicationContext; used both to find existing beans and to
     * register new ones.
     */
    private ApplicationContext context;
    /**
     * Static caches, one keyed by service name and one by interface type, shared by all instances;
     * this class never removes entries from them.
     */
    private final static ConcurrentMap<String, List<Map<String,Object>>> EXTENSION_NAMELOADERS = new ConcurrentHashMap<String, List<Map<String,Object>>>();
    private final static ConcurrentMap<Class<?>, List<Map<String,Object>>> EXTENSION_CLASSLOADERS = new ConcurrentHashMap<Class<?>, List<Map<String,Object>>>();
    private static final String SERVICES_CONFIG = "META-INF/spi/servicekeeper.factories";
    
    public List<Map<String,Object>> onExtensionLoader(String serviceName){
    	 
    	// Double-checked lookup: the unlocked read serves cached lists, and the class-wide lock
    	// ensures one thread at a time scans the resources for an uncached key.
    	List<Map<String,Object>> loader  = EXTENSION_NAMELOADERS.get(serviceName); 
         if (loader == null) {
             synchronized (ExtensionLoader.class) {
                 loader = EXTENSION_NAMELOADERS.get(serviceName);
                 if (loader == null) {
                     loader = loadExtensionClass(serviceName);
                 }
                 // A scan that fails still returns a list, possibly empty, and that list is cached
                 // as well, so later calls do not retry.
                 EXTENSION_NAMELOADERS.putIfAbsent(serviceName, loader);
              }
         }        
         return loader;
    }
    
    /**
     * Same caching as the name variant, keyed by interface type and using the same class-wide
     * lock.
     */
    public List<Map<String,Object>> onExtensionLoader(Class<?> type){
   	 
    	List<Map<String,Object>> loader  = EXTENSION_CLASSLOADERS.get(type); 
         if (loader == null) {
             synchronized (ExtensionLoader.class) {
                 loader = EXTENSION_CLASSLOADERS.get(type);
                 if (loader == null) {
                     loader = loadExtensionClass(type);
                 }
                 EXTENSION_CLASSLOADERS.putIfAbsent(type, loader);
              }
         }        
         return loader;
   }
    
    public ServiceQuery with(Class<?> type) {
    	  // Only interfaces are accepted, because entries are matched against the interfaceName
    	  // field of each config entry.
    	  if (type == null) {
              throw new IllegalArgumentException("Extension type == null");
          }
          if(!type.isInterface()) {
              throw new IllegalArgumentException("Extension type (" + type + ") is not an interface!");
          }
    	List<Map<String,Object>> loader = onExtensionLoader(type);
    	 ServiceQuery response=new ServiceQuery() {
    		 // Strips beanObject from the candidate, then requires every remaining key to match
    		 // the query: '*' matches anything, a null value matches when isLoose or when the
    		 // query holds that key with null, and other values must be equal. Keys present only
    		 // in the query are ignored.
    		 protected boolean equals(Map<String,Object> firstMap,Map<String,Object> lastMap,boolean isLoose) {
    			 Map<String,Object> compareMap=new HashMap<>();
    			 for(String key:firstMap.keySet()) {
    				 if ("beanObject".equals(key)) {
 	            		continue;
 	            	 }
    				 compareMap.put(key, firstMap.get(key));
    			 }
    			 if (compareMap==lastMap) {
    				 return true;
    			 }
    			 
    			 // Example: the default entry, which holds only beanObject, leaves compareMap
    			 // empty and is rejected here; query reaches it through queryDefault instead.
    			 if (compareMap.isEmpty()) {
    				 return false;
    			 }
    			
    			 try {
	    			 for(Entry<String,Object> entry:compareMap.entrySet()) {
			        	 String key=entry.getKey();
			        	 Object value=entry.getValue();
			        	 if ("beanObject".equals(key)) {
			        		continue;
			        	 }
			             if (value==null) {
			            	 if (isLoose) {
			            		 continue;
			            	 }
			            	 if (lastMap.get(key)==null && lastMap.containsKey(key)) {
			        			continue;
			        		 }
			            	 return false;
			             }else if ("*".equals(value)) {
			            	 continue;
			             }else if (value.equals(lastMap.get(key))){
			     			continue;
			     		 }else {
			     			return false;
			     		 }
			        
			        }
	    			
	    			return true;
    		    }catch(ClassCastException ex) {
    		    	return false;
    		    }catch(NullPointerException ex) {
    		    	return false;
    		    }
    		 }
             @Override
             public List<Map<String,Object>> query(Map<String,Object> paramsMap, boolean isLoose){
                 // Matches keep the cached list's order, which is the order in which entries were
                 // read from the resources.
                 List<Map<String,Object>> dataList= loader.stream().filter(predicate -> equals(predicate,paramsMap,isLoose)).collect(Collectors.toList());
                 // When nothing matches, the result falls back to the single default entry, or to
                 // an empty list if there is none.
                 if (StringUtils.isEmpty(dataList) || dataList.size() == 0) {
                	 dataList = new ArrayList<Map<String,Object>>();
                	 Map<String,Object> map=queryDefault();
                	 if (map != null) {
                		 dataList.add(map);
                	 }
                 }
                 return dataList;
             }
             
             public Map<String,Object> queryDefault(){
            	 // A default entry is one whose map holds only beanObject, meaning its config gave
            	 // no non-empty identify values; the first such entry in load order is used.
            	 return loader.stream().filter(
                			e -> e.keySet().size() == 1 && e.containsKey("beanObject")
                	 ).findFirst().orElse(null);
             }
             
             @Override
             public <T> T queryFirst(Map<String,Object> paramsMap, boolean isLoose){
            	 // Returns the bean of the first match, or of the default entry, with an unchecked
            	 // cast to the caller's type; returns null when neither exists.
            	 Optional<Map<String,Object>> optional=query(paramsMap,isLoose).stream().findFirst();
                 if (optional.isPresent()) {
                	 return (T)optional.get().get("beanObject");
                 }
                 return null;
             }
          };
         return response;
    }  
    
    public ServiceQuery with(String serviceName) {
   	    List<Map<String,Object>> loader = onExtensionLoader(serviceName);
    	 ServiceQuery response=new ServiceQuery() {
    		 // Unlike the type variant, this counts beanObject in the candidate's size: in strict
    		 // mode the entry must have exactly one more key than the query. Example: entry
    		 // {tenant=a, beanObject=...} matches query {tenant=a} but not {tenant=a, mode=b}
    		 // unless isLoose; an entry with only beanObject matches an empty query.
    		 protected boolean equals(Map<String,Object> firstMap,Map<String,Object> lastMap,boolean isLoose) {
    			 if (firstMap==lastMap) {
    				 return true;
    			 }
    			 if (firstMap.size() - 1 != lastMap.size() && !isLoose) { // beanObject 不计入
    				 return false;
    			 }
    			 try {
	    			 for(Entry<String,Object> entry:firstMap.entrySet()) {
			        	 String key=entry.getKey();
			        	 Object value=entry.getValue();
			        	 if ("beanObject".equals(key)) {
			        		 continue;
			        	 }
			        	 if (value==null) {
			        		 if (isLoose) {
			            		 continue;
			            	 }
			            	 if (lastMap.get(key)==null && lastMap.containsKey(key)) {
			        			continue;
			        		 }
			            	 return false;
			             }else if ("*".equals(value)) {
			            	 continue;
			             }else if (value.equals(lastMap.get(key))){
			     			continue;
			     		 }else {
			     			return false;
			     		 }
			        
			        }
	    			
	    			return true;
    		    }catch(ClassCastException ex) {
    		    	return false;
    		    }catch(NullPointerException ex) {
    		    	return false;
    		    }
    		 }
             @Override
             public List<Map<String,Object>> query(Map<String,Object> paramsMap, boolean isLoose){
                 // No default fallback here: an empty match list is returned as is.
                 List<Map<String,Object>> dataList= loader.stream().filter(predicate -> equals(predicate,paramsMap,isLoose)).collect(Collectors.toList());
                 return dataList;
             }
             
             @Override
             public <T> T queryFirst(Map<String,Object> paramsMap, boolean isLoose){
            	 // Same first-match rule as the type variant; null when query finds nothing.
            	 Optional<Map<String,Object>> optional=query(paramsMap,isLoose).stream().findFirst();
                 if (optional.isPresent()) {
                	 return (T)optional.get().get("beanObject");
                 }
                 return null;
             }
          };
         return response;
    }
    
    
    
    /**
     * load all extension Class
     *
     * @Param loader
     * @return
     */
    private List<Map<String,Object>> loadExtensionClass(Object loader) {
    	 // Synchronized list, filled during a single scan and then shared through the caches.
    	 List<Map<String,Object>> extensionClasses=Collections.synchronizedList(new ArrayList<Map<String,Object>>());
    	 loadDirectory(extensionClasses,SERVICES_CONFIG,loader);
        return extensionClasses;
    }
    /**
     * load all extension class
     *
     *
     * @Param extensionClasses
     * @Param configFileName
     */
	private void loadDirectory(List<Map<String,Object>> extensionClasses,String configFileName,Object loader) {
		try {
            Enumeration<URL> urls;
            // Uses the class loader that loaded Spring's DefaultListableBeanFactory and falls back
            // to the system loader only if that is null; every matching resource across jars is
            // read.
            ClassLoader classLoader = findClassLoader();
            if (classLoader != null) {
                urls = classLoader.getResources(configFileName);
            } else {
                urls = ClassLoader.getSystemResources(configFileName);
            }
            if (urls != null) {
                while (urls.hasMoreElements()) {
                    URL resourcesURL = urls.nextElement();
                    logger.info(JSON.toJSONString(resourcesURL));
                    loadResources(extensionClasses,classLoader, resourcesURL,loader);
                }
            }
        } catch (Throwable t) {
            // Failures are logged, not thrown, so the caller receives whatever entries were loaded
            // before the failure.
            logger.error("Exception occurred when loading extension class (description file: " + configFileName + ").", t);
        }
	
    }
    
    /**
     * load resources
     *
     *
     * @Param extensionClasses
     * @Param classLoader
     * @Param resourceURL
     */
    private void loadResources(List<Map<String,Object>> extensionClasses, ClassLoader classLoader, URL resourceURL, Object loader) {
        try {
        	  try ( BufferedReader reader = new BufferedReader(
        			new InputStreamReader(resourceURL.openStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Text after '#' is a comment, and a line left empty after trimming is
                    // skipped; each remaining line must be a complete JSON object, because lines
                    // are parsed one at a time.
                    final int ci = line.indexOf('#');
                    if (ci >= 0) {
                        line = line.substring(0, ci);
                    }
                    line = line.trim();
                    if (line.length() > 0) {
                        try {
                        	JSONObject config=JSON.parseObject(line);
                        	
                        	Iterator<Entry<String, Object>> iterator = config.entrySet().iterator();
                        	while (iterator.hasNext()) {
                        		Entry<String, Object> entry = iterator.next();
                        		String currentName=entry.getKey();
	                           
	                            // The loader argument selects the mode: a String picks arrays
	                            // whose key equals the service name ignoring case, while a Class
	                            // searches every array for entries whose interfaceName equals the
	                            // type name ignoring case.
	                            if (loader instanceof String) {
		                            String serviceName = (String)loader;
		                            if (serviceName.equalsIgnoreCase(currentName)) {
		                                // The value must convert to a JSON array; a single object
		                                // fails the cast and the line is logged as a failure.
		                                JSONArray dataList =(JSONArray)JSON.toJSON(entry.getValue());
		                                for(int i =0; i < dataList.size();i++) {
		                                	JSONObject itemConfig=dataList.getJSONObject(i);
			                                if (itemConfig.containsKey("className")) {
			                                	String className=itemConfig.getString("className");
			                                	 // Class.forName with initialize set to true runs the
			                                	 // extension class's static initializers during the
			                                	 // scan.
			                                	 loadClass(extensionClasses, resourceURL, Class.forName(className, true, classLoader), serviceName, itemConfig);
			                                }
		                                }
		                            }
	                            } else {

		                            Class<?> type = (Class<?>)loader;
		                            JSONArray dataList =(JSONArray)JSON.toJSON(entry.getValue());
		                            for(int i =0; i < dataList.size();i++) {
		                            	JSONObject itemConfig=dataList.getJSONObject(i);
		
		                            	if (itemConfig.containsKey("className")) {
		                            		String interfaceName=itemConfig.getString("interfaceName");
		                            		if (!StringUtils.isEmpty(interfaceName) && type.getName().equalsIgnoreCase(interfaceName)) {
		                            			String className=itemConfig.getString("className"); 
		                                		loadClass(extensionClasses, resourceURL, Class.forName(className, true, classLoader), loader, itemConfig);
		                                	}
		                                	 
		                                }
		                            	
		                            }
	                            }
                        	}
                        } catch (Throwable t) {
                            // A bad line is logged and skipped so other lines and resources still
                            // load; entries added from that line before the failure stay in the
                            // list.
                            IllegalStateException e = new IllegalStateException("Failed to load extension class (class line: " + line + ") in " + resourceURL + ", cause: " + t.getMessage(), t);
                            logger.error(e.getMessage(), e);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            logger.error("Exception occurred when loading extension class (class file: " + resourceURL + ") in " + resourceURL, t);
        }
    }
    
    /**
     * return ClassLoader
     *
     *
     * @return
     */
    private static ClassLoader findClassLoader() {
        // Spring's own class loader, so extension classes must be visible to it.
        return DefaultListableBeanFactory.class.getClassLoader();
    }
    
    /**
     * load class
     *
     * @Param extensionClasses
     * @Param resourceURL
     * @Param clazz
     * @Param loader
     * @throws NoSuchMethodException
     */
    private void loadClass(List<Map<String,Object>> extensionClasses, URL resourceURL, Class<?> clazz, Object loader,JSONObject config) throws NoSuchMethodException {
    	// An empty service name is refused; a Class loader passes straight through.
    	if (loader instanceof String && StringUtils.isEmpty((String)loader)) {
            throw new IllegalStateException("No such extension name for the class " + loader + " in the config " + resourceURL);
        }
    	saveInExtensionClass(extensionClasses,clazz,loader,config);
    }
    
    /**
     * save in extension class
     *
     * @Param extensionClasses
     * @Param clazz
     * @Param loader
     * @Param config
     */
    private void saveInExtensionClass(List<Map<String,Object>> extensionClasses, Class<?> clazz, Object loader,JSONObject config) {
    	Object bean=null;
    	try {
	    	// Reuses an existing bean of that class; getBean throws when there is none or more
	    	// than one, which is logged and leads to registering a new bean.
	    	bean=context.getBean(clazz);
    	}catch(Exception e) {
    		 logger.info("not found bean {} define",clazz.getName());
    	}
    	if (bean==null){
    		bean=parseClassToSpringBean(loader,clazz);
    	}
    	
    	// Identify pairs are copied only when both key and value fields exist and the value is
    	// non-empty, with up to five read; if two pairs share a key, the later one wins, and
    	// ConcurrentHashMap rejects a null key, so such a line is logged as failed.
    	Map<String,Object> dataMap=new ConcurrentHashMap<String,Object>();
    	if (config.containsKey("identifyKey1") && config.containsKey("identifyValue1") && !StringUtils.isEmpty(config.getString("identifyValue1"))) {
    		dataMap.put(config.getString("identifyKey1"), config.getString("identifyValue1"));
    	}
    	if (config.containsKey("identifyKey2") && config.containsKey("identifyValue2") && !StringUtils.isEmpty(config.getString("identifyValue2"))) {
    		dataMap.put(config.getString("identifyKey2"), config.getString("identifyValue2"));
    	}
    	if (config.containsKey("identifyKey3") && config.containsKey("identifyValue3") && !StringUtils.isEmpty(config.getString("identifyValue3"))) {
    		dataMap.put(config.getString("identifyKey3"), config.getString("identifyValue3"));
    	}
    	
    	if (config.containsKey("identifyKey4") && config.containsKey("identifyValue4") && !StringUtils.isEmpty(config.getString("identifyValue4"))) {
    		dataMap.put(config.getString("identifyKey4"), config.getString("identifyValue4"));
    	}
    	if (config.containsKey("identifyKey5") && config.containsKey("identifyValue5") && !StringUtils.isEmpty(config.getString("identifyValue5"))) {
    		dataMap.put(config.getString("identifyKey5"), config.getString("identifyValue5"));
    	}
    	
    	// Written last, so an identify key named beanObject is overwritten by the instance.
    	dataMap.put("beanObject", bean);
   	    extensionClasses.add(dataMap);
    }
    
    /**
     * as str.str
     *
     *
     * @Param obj
     * @return
     */
    private String getFullSimpleName(Class<?> obj) {
    	// Example: com.example.pay.CardService gives c.e.p. followed by the last segment passed
    	// through ParserUtils.lowerCaseFirst; each package segment is cut to its first letter,
    	// lower-cased.
    	String nameString=obj.getName();
    	Iterator<String> iterator = Splitter.on(".").split(nameString).iterator();
    	List<String> dataList=new ArrayList<String>();
    	while (iterator.hasNext()) {
    		String name=iterator.next();
    		if (iterator.hasNext()) {
    		  dataList.add(name.substring(0, 1).toLowerCase());
    		} else {
    		  dataList.add(ParserUtils.lowerCaseFirst(name));
    		}
        }
    	return Joiner.on(".").join(dataList);
    }
    
    /**
     * parse class to spring bean
     *
     * @Param loader
     * @Param obj
     * @return
     */
    private Object parseClassToSpringBean(Object loader, Class<?> obj) {
    	logger.info("extension class SimpleName:{} TypeName:{} CanonicalName:{} name:{}",obj.getSimpleName(),obj.getTypeName(),obj.getCanonicalName(),obj.getName());
    	String beanName=null;
    	// Name candidates, in order: the service name for name lookups or the abbreviated class
    	// name for type lookups; if that is taken, the abbreviated class name; then that name with
    	// a suffix from 0 to 99, so if N and N0 exist, N1 is used.
    	if (loader instanceof String) {
    		beanName=ParserUtils.lowerCaseFirst((String)loader);
    	} else {
    	    beanName=getFullSimpleName(obj);
    	}
    	boolean isUnique=true;
        if (context.containsBean(beanName)) {
        	beanName=getFullSimpleName(obj);
        	if (context.containsBean(beanName)) {
        		isUnique=false;
        	    for(int i = 0; i < 100;i++) {
        	    	String newName=String.format("%1$s%2$d",beanName,i);
        	    	if (!context.containsBean(newName)) {
        	    		beanName=newName;
        	    		isUnique=true;
        	    		break;
        	    	}
        	    }
        	}
        }
       
        // Fails only when all 100 suffixed names are taken as well.
        if ( !isUnique ) {
            throw new IllegalStateException("Duplicate extension name for the class " + beanName + " in the config " + obj.getName());
        }
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(obj);
        GenericBeanDefinition definition = (GenericBeanDefinition) builder.getRawBeanDefinition();
        // The new bean's dependencies are autowired by property name.
        definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_BY_NAME);
        // Registers in the context's bean factory; getBean then creates the instance immediately,
        // so construction errors surface during the scan.
        getRegistry().registerBeanDefinition(beanName, definition);
        return context.getBean(beanName);
    }
    
    /**
     * get beanDefinitionRegistry
     *
     *
     * @return
     */
    public BeanDefinitionRegistry getRegistry(){
    	// Requires a ConfigurableApplicationContext whose factory is a DefaultListableBeanFactory;
    	// otherwise the cast throws ClassCastException.
    	ConfigurableApplicationContext configurableApplicationContext=(ConfigurableApplicationContext)context;
        return (DefaultListableBeanFactory) configurableApplicationContext.getBeanFactory();
    }
    

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    	this.context=applicationContext;
    }

}
