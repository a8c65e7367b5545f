/*
 * Reply holding a first and a last name, both exposed only through getters.
 */
package it.ralsalor.cesenafc.cashback;

public class VerifyClubNumberResponse {

    private String firstName;
    private String lastName;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
