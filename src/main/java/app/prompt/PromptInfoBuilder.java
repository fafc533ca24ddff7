/*
 * Collects biometric prompt settings in public fields and turns them into an androidx
 * BiometricPrompt.PromptInfo in build(). Each setter returns this, so calls can be chained.
 */
package app.prompt;

import androidx.biometric.BiometricPrompt;

/**
 * Field-style front of androidx {@link BiometricPrompt.PromptInfo.Builder}: callers set the
 * fields they need, then build().
 */
public class PromptInfoBuilder {
    public CharSequence title;
    public CharSequence subtitle;
    public CharSequence description;
    public CharSequence negativeButtonText;
    /**
     * Defaults to true and is always passed to the builder, unlike the optional texts.
     */
    public boolean confirmationRequired = true;
    public boolean deviceCredentialAllowed;
    /**
     * 0 means unset; any non-zero value wins over deviceCredentialAllowed in build().
     */
    public int allowedAuthenticators;

    public PromptInfoBuilder setTitle(CharSequence value) {
        title = value;
        return this;
    }

    public PromptInfoBuilder setSubtitle(CharSequence value) {
        subtitle = value;
        return this;
    }

    public PromptInfoBuilder setDescription(CharSequence value) {
        description = value;
        return this;
    }

    public PromptInfoBuilder setNegativeButtonText(CharSequence value) {
        negativeButtonText = value;
        return this;
    }

    public BiometricPrompt.PromptInfo build() {
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
        // The title is passed even when null. The subtitle, description and negative text are set
        // only when non-null.
        builder.setTitle(title);
        if (subtitle != null) {
            builder.setSubtitle(subtitle);
        }
        if (description != null) {
            builder.setDescription(description);
        }
        if (negativeButtonText != null) {
            builder.setNegativeButtonText(negativeButtonText);
        }
        builder.setConfirmationRequired(confirmationRequired);
        // For example, allowedAuthenticators 0 with deviceCredentialAllowed true calls
        // setDeviceCredentialAllowed(true). Any non-zero allowedAuthenticators causes the
        // credential flag to be ignored.
        if (allowedAuthenticators != 0) {
            builder.setAllowedAuthenticators(allowedAuthenticators);
        } else if (deviceCredentialAllowed) {
            builder.setDeviceCredentialAllowed(true);
        }
        return builder.build();
    }
}
