/*
 * Turns a request object's properties into a signed parameter map by reflection. getParams gathers
 * instance fields from the class and its superclasses, reads each through its public getter, skips
 * null values, merges Map-typed fields, then calls sing to add a sign entry over the sorted pairs.
 * publicKey is never sent; it is only the signing key.
 */
package com.zenlavia.libnetwork;

import com.zenlavia.libnetwork.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BaseRequest  implements APHttpRequest{
	protected String publicKey;
	 /**
	  * Builds "key=value" strings, sorts them as strings, joins them with '&' and signs the text
	  * with Utils.sign, e.g. {b=2, a=1} signs "a=1&b=2"; the signature is also put into params
	  * under "sign", so the map passed in changes.
	  */
	 public  String sing(  Map<String, String> params ,String publicKey) throws Exception {
		 List<String> list = new ArrayList<>();  
		 for(Map.Entry entry:params.entrySet()){  
			 	
			 list.add(entry.getKey() + "=" + entry.getValue()); 	 
			 
	     }  
		 	 	  
	     List<Integer> nullArr = new ArrayList<>();  
	     nullArr.add(null);  
	     list.removeAll(nullArr);  
	     Collections.sort(list);  
	     Iterator<String> iterator = list.iterator();  
	      
	     StringBuffer sb=new StringBuffer();
	      while(iterator.hasNext()) {  
	             String param = iterator.next();  
	             sb.append(param);
	             sb.append("&");
	      }  
	      // An empty map makes this substring throw, and the exception leaves getParams.
	      String strToSign=sb.substring(0, sb.length()-1);
	      System.err.println("sign:"+strToSign); 
	      
	      String sign=Utils.sign(strToSign, publicKey);
	      params.put("sign", sign);
	      return sign;  
	         
	    } 
	 
	 

	  
	    @SuppressWarnings("unchecked")
	    public Map<String, String> getParams()  throws Exception {  
	        // Climbs to, but not including, Object so inherited fields become parameters too.
	        Class<?> clazz = getClass();
	        List<Field> fieldList = new ArrayList<Field>();
	        while (clazz != Object.class) { 
	            fieldList.addAll(Arrays.asList(clazz.getDeclaredFields()));
	            clazz = clazz.getSuperclass(); 
	        }  
	        
	        Map<String, String> map = new HashMap<String, String>();  
	        for(int i=0;i<fieldList.size();i++){  
	            Field field=fieldList.get(i);
	            String name=field.getName();
	            if(!"publicKey".equals(name)){
		            int modif = field.getModifiers(); 
		            // Static fields are skipped.
		            if((modif & Modifier.STATIC) == 0){
		                String getMethodName="get";
		                if(field.getType().equals(boolean.class)){
		                    getMethodName="is";
		                }   
		                // Getter name from the field name, e.g. appId gives getAppId and a boolean
		                // debug gives isDebug; a field with no such public getter makes getMethod
		                // throw and aborts the whole call.
		                getMethodName+=name.replaceFirst(name.substring(0, 1), name.substring(0, 1).toUpperCase());
		                Method method=this.getClass().getMethod(getMethodName);   
		                // Fields whose getter returns null are left out of the map.
		                if(!field.getClass().isPrimitive()&&method.invoke(this,new Object[]{})==null){
		                	continue;
		                }
		                if(field.getType().equals(Map.class)){
		                	// A Map-typed field adds its entries directly, which can overwrite a
		                	// parameter of the same name.
		                	map.putAll((Map<String, String>) method.invoke(this));	                   
		                }else{  
		                	map.put(name, method.invoke(this).toString());
		                } 
		                
		            }  
	            }
	        }  
	        System.err.println("s1:"+map.size());  
	        // Signing comes last so the signature covers every collected pair.
	        sing(map,getPublicKey()); 
	        System.err.println("s2:"+map.size());  
	        return map;  
	    } 
	    
	    
	    public String getPublicKey() {
			return publicKey;
		}
		public void setPublicKey(String publicKey) {
			this.publicKey = publicKey;
		}

}
