/*
 * Builds a user profile from an XML pull reader. parse creates an empty profile and runs parseXml,
 * which reads events until the profile element closes, an a:ReservatedUsers element closes, or the
 * document ends. Along the way it stores the text of known child tags in fields. parse returns
 * null when no nickname or username text was seen. The rest are plain accessors.
 */
package unnamed;

import org.xmlpull.v1.XmlPullParser;

public class UserProfile {

    private String nickname,name,surname,address,city,email,	phoneNumber,smoking,birthday,gender;
    private int age;
    private boolean drivingLicense=false;
    private int userId;
    private float numericFeedbacks;
    
    private UserProfile()
    {
    	
    }
    
    public static UserProfile parse(XmlReader xml)
    {
    	UserProfile profile = new UserProfile();
    	profile.parseXml(xml);
    	if(profile.getNickname()==null)
    			return null;
    	else
    	    return profile;
    }
    
    public void parseXml(XmlReader xml) {

		boolean finished = false;
		// Start tags are recorded only after an a:UserInfo or a:ProfileInfo start tag. Text that
		// comes before either one matches no field, because lastTag is still empty.
		boolean profileInfo = false;
		// Holds the latest start tag seen inside the profile. End tags never clear it, so later
		// text events are matched against the last opened tag.
		String lastTag = "";

		while (!finished) {

			int type = xml.next();
			switch (type) {

			case XmlPullParser.START_TAG:
				System.out.println(xml.getTagName());
				if (xml.getTagName().equals("a:UserInfo")||xml.getTagName().equals("a:ProfileInfo")) {
					
					profileInfo = true;
				}
				if (profileInfo) {
					lastTag=xml.getTagName();
					if (xml.getTagName().equals("a:Feedbacks")){
						
					}
				}
				break;

			case XmlPullParser.END_TAG:
				// Closing a:ReservatedUsers ends parsing even outside a profile element. This
				// stops the reader from wandering into a following list.
				if (profileInfo && ((xml.getTagName().equals("a:UserInfo"))||xml.getTagName().equals("a:ProfileInfo"))) {
					System.out.println("Fine tag");
					profileInfo = false;
					finished = true;
				} 
				else if (xml.getTagName().equals("a:ReservatedUsers")) {
					finished = true;
				}
				break;

			case XmlPullParser.TEXT:
				// These checks are separate ifs rather than else-ifs. Only one can match, because
				// lastTag holds a single name.
				if (lastTag.equals("a:Nickname") || lastTag.equals("a:Username")) {
					setNickname(xml.getText());
				} if (lastTag.equals("a:Name")) {
					setName(xml.getText());
				} if (lastTag.equals("a:Surname")) {
					setSurname(xml.getText());
				} if (lastTag.equals("a:NumericFeedbacks")) {
					// Non-numeric text makes parseFloat or parseInt throw NumberFormatException.
					// Nothing here catches it, so it propagates out of parseXml and parse.
					numericFeedbacks = Float.parseFloat(xml.getText());
				} if (lastTag.equals("a:UserID")) {
					setUserId(Integer.parseInt(xml.getText()));
				} if (lastTag.equals("a:Address")) {
					setAddress(xml.getText());
				} if (lastTag.equals("a:Age")) {
					setAge(Integer.parseInt(xml.getText()));
				} if (lastTag.equals("a:City")) {
					setCity(xml.getText());
				} if (lastTag.equals("a:Email")) {
					setEmail(xml.getText());
				} if (lastTag.equals("a:PhoneNumber")) {
					setPhoneNumber(xml.getText());
				} if (lastTag.equals("a:DrivingLicense") && xml.getText().equals("true")) {
					drivingLicense = true;
				} if (lastTag.equals("a:Smoker")) {
					setSmoking(xml.getText());
					
					// Only "NotSmoker" is rewritten, to the display text on the line below. Every
					// other value is kept as received.
					if (getSmoking().equals("Unknown")) {
						setSmoking("Unknown");
					}
					if (getSmoking().equals("Smoker")) {
						setSmoking("Smoker");
					}
					if (getSmoking().equals("NotSmoker")) {
						setSmoking("Not Smocker");
					}
				} if (lastTag.equals("a:Birthday")) {
					setBirthday(xml.getText());
					// Keep only the date part before the time
					int t = getBirthday().indexOf('T');
					// A value shaped like yyyy-mm-ddThh:mm:ss becomes yyyy-mm-dd. Text without a
					// 'T' makes indexOf return -1, and substring then throws.
					setBirthday(getBirthday().substring(0, t));
				} if (lastTag.equals("a:Gender")) {
					setGender(xml.getText());

					if (getGender().equals("Unknown")) {
						setGender("Unknown");
					}
					if (getGender().equals("Male")) {
						setGender("Male");
					}
					if (getGender().equals("Female")) {
						setGender("Female");
					}
				}

				break;

			// Stops the loop when the stream ends without a closing profile tag.
			case XmlPullParser.END_DOCUMENT:
				System.out.println("Fine Documento");
				finished = true;
				break;
			}
		}
	}
    
    public int getUserId() {
	    return userId;
	}

    /**
     * Returns the same field as getUserId.
     */
    public int getId() {
	    return userId;
	}

    /**
     * Returns the nickname field, which is filled from either a:Nickname or a:Username.
     */
    public String getUsername() {
	    return nickname;
	}

    /**
     * Returns the same value as getNumericFeedbacks. It is 0 when no a:NumericFeedbacks tag was
     * parsed.
     */
    public float getFeedbackPoints() {
	    return numericFeedbacks;
	}

    public String getSmoker() {
	    return smoking;
	}
    
    public float getNumericFeedbacks() {
	    return numericFeedbacks;
	}
    
    public String getAddress() {
	    return address;
	}

	public void setAddress(String address) {
	    this.address = address;
	}

	public String getCity() {
	    return city;
	}

	public void setCity(String city) {
	    this.city = city;
	}

	public String getEmail() {
	    return email;
	}

	public void setEmail(String email) {
	    this.email = email;
	}

	public String getPhoneNumber() {
	    return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
	    this.phoneNumber = phoneNumber;
	}

	public String getSmoking() {
	    return smoking;
	}

	public void setSmoking(String smoking) {
	    this.smoking = smoking;
	}

	public String getBirthday() {
	    return birthday;
	}

	public void setBirthday(String birthday) {
	    this.birthday = birthday;
	}

	public String getGender() {
	    return gender;
	}

	public void setGender(String gender) {
	    this.gender = gender;
	}

	public int getAge() {
	    return age;
	}

	public void setAge(int age) {
	    this.age = age;
	}

	public boolean hasDrivingLicense() {
	    return drivingLicense;
	}
	
	public String getNickname() {
	    return nickname;
	}

	public void setNickname(String nickname) {
	    this.nickname = nickname;
	}
	
	public String getName() {
	    return name;
	}

	public void setName(String name) {
	    this.name = name;
	}
	
	public String getSurname() {
	    return surname;
	}

	public void setSurname(String surname) {
	    this.surname = surname;
	}
	
	public void setUserId(int userId) {
	    this.userId = userId;
	}
}
