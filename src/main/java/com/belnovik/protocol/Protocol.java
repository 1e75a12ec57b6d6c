/*
 * Defines a serializable hierarchy of protocol values. Every Message is either an Act or a
 * Feedback, and a Model receives Feedback through update. Link groups the attach and detach
 * messages, each carrying a string tag: Attach and Detach are Acts, while Attached and Detached
 * are Feedback. Error is Feedback that carries a Throwable cause, and AttachError also keeps the
 * Attach that failed. The two runtime-retained annotations mark types and fields for Protobuf
 * mapping, so they can be read by reflection.
 */
package com.belnovik.protocol;

import java.io.Serializable;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Protocol extends Serializable {

    interface Model extends Protocol {

        void update(Protocol.Feedback feedback);
    }

    interface Clock extends Protocol {

        long milliseconds();
    }

    interface Message extends Protocol {
    }

    interface Act extends Message {
    }

    interface Link extends Protocol {

        abstract class LinkMessage implements Message, Link {

            public final String tag;

            /**
             * Being private, this constructor can be called only by classes nested in Protocol, so
             * outside code must extend Attach, Attached, Detach or Detached rather than
             * LinkMessage itself.
             */
            private LinkMessage(String tag) {
                this.tag = tag;
            }
        }

        /**
         * Error here resolves to Protocol.Error, not java.lang.Error, so this is a Feedback value
         * that is sent back and is not thrown.
         */
        abstract class AttachError extends Error implements Link {

            public final Attach attach;

            protected AttachError(Throwable cause, Attach attach) {
                super(cause);
                this.attach = attach;
            }
        }

        abstract class Attach extends LinkMessage implements Act {

            public Attach(String tag) {
                super(tag);
            }
        }

        abstract class Attached extends LinkMessage implements Feedback {

            public Attached(String tag) {
                super(tag);
            }
        }

        abstract class Detach extends LinkMessage implements Act {

            public Detach(String tag) {
                super(tag);
            }
        }

        abstract class Detached extends LinkMessage implements Feedback {

            public Detached(String tag) {
                super(tag);
            }
        }
    }

    interface Feedback extends Message {
    }

    abstract class Error implements Feedback {

        public final Throwable cause;

        protected Error(Throwable cause) {
            this.cause = cause;
        }
    }

    /**
     * Marks types and fields that map to Protobuf messages, with an optional tag.
     */
    @Inherited
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.FIELD})
    @interface Protobuf {

        // The default of -1 means no tag was given.
        int tag() default -1;
    }

    /**
     * Marks a protocol field as optional.
     */
    @Inherited
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Optional {
    }
}
