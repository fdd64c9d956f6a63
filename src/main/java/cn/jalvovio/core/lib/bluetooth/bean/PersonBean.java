/*
 * Mutable holder for a user's sex, height, birthday, age and weight, with plain accessors. Nothing
 * checks ranges or keeps age in line with birthday. Unset ints read as 0 and birthday reads as
 * null.
 */
package cn.jalvovio.core.lib.bluetooth.bean;

/**
 * 用户个人信息。sex: 1 male, 2 female.
 */
public class PersonBean {
    private int sex;
    private int height;
    private String birthday;
    private int age;
    private int weight;

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
