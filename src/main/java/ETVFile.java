import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A key/value text file bound to one path, one key to a line: "key=value" holds one string and
 * "key:a,b,c" a list ("key:" an empty one). A key ends at the first '=' or ':', so values may
 * hold both.
 */
public class ETVFile{
	
	private final File file;
	private final LinkedHashMap<String,Object> values=new LinkedHashMap<String,Object>();
	
	public ETVFile(String path){
		this.file=new File(path);
	}
	
	/**
	 * Reads the file. A missing file is created and read as empty.
	 */
	public void load() throws IOException{
		// Throws IOException when the parent folder is missing. A file that already exists is left
		// as it is.
		file.createNewFile();
		for(String line:Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)){
			int equal=line.indexOf('=');
			int colon=line.indexOf(':');
			// Whichever of '=' and ':' comes first decides the type. A line with neither is
			// skipped. A repeated key keeps its first place but takes the last value.
			if(equal!=-1 && (colon==-1 || equal<colon))
				values.put(line.substring(0, equal), line.substring(equal+1));
			else if(colon!=-1)
				values.put(line.substring(0, colon), colon+1==line.length() ? new String[0] : line.substring(colon+1).split(","));
		}
	}
	
	public void save() throws IOException{
		List<String> lines=new ArrayList<String>();
		for(String key:values.keySet()){
			if(values.get(key) instanceof String)
				lines.add(key+"="+values.get(key));
			else
				lines.add(key+":"+String.join(",", (String[]) values.get(key)));
		}
		Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
	}
	
	public String getValue(String key){
		return values.get(key) instanceof String ? (String) values.get(key) : null;
	}
	
	public void setValue(String key, String value){
		values.put(key, value);
	}
	
	public String[] getListValue(String key){
		// Null for a missing or single-value key. Otherwise this is the stored array itself, not a
		// copy.
		return values.get(key) instanceof String[] ? (String[]) values.get(key) : null;
	}
	
	public void setListValue(String key, List<String> values){
		this.values.put(key, values.toArray(new String[0]));
	}
	
	/**
	 * A copy of the keys in the file's order, so keys can be cleared while walking it.
	 */
	public List<String> getKeys(){
		return new ArrayList<String>(values.keySet());
	}
	
	public void clearKey(String key){
		values.remove(key);
	}
}
