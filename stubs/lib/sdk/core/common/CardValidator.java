// Stand-in for the payment gateway SDK's card number check (billing, not rebuilt): the Luhn sum.
package sdk.core.common;

public class CardValidator {

    public static boolean isValid(String cardNumber) {
        String digits = cardNumber.replaceAll("[\\s-]", "");
        if (digits.length() < 12 || !digits.matches("\\d+")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }
}
